/*
 * Holds ArrayList<Toplink.SessionTeamMember> as a generic type Gson can read at runtime.
 */
package com.galnotro.maa.connection

import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink
import java.util.ArrayList

class TeamMembersTypeToken : TypeToken<ArrayList<Toplink.SessionTeamMember>>()
