/*
 * Gives Gson the type Toplink.SendbirdToken through a TypeToken subclass for deserialization.
 */
package com.galnotro.maa.data.toplink

import com.google.gson.reflect.TypeToken

class SendbirdTokenCacheType : TypeToken<Toplink.SendbirdToken>()
