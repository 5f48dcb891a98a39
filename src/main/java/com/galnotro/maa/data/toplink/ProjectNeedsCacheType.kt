/*
 * Gives Gson the full generic type Array<Toplink.ProjectNeed> for deserialization.
 */
package com.galnotro.maa.data.toplink

import com.google.gson.reflect.TypeToken

internal class ProjectNeedsCacheType: TypeToken<Array<Toplink.ProjectNeed>>()
