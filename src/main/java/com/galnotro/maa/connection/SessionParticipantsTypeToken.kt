/*
 * Holds ArrayList<Toplink.Member> as a generic type Gson can read at runtime.
 */
package com.galnotro.maa.connection

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink
import java.util.ArrayList

class SessionParticipantsTypeToken : TypeToken<ArrayList<Toplink.Member>>()
