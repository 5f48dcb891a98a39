/*
 * Supplies the TYPE_MORE_TOPLINK type to the shared BaseMoreFragment behaviour.
 */
package com.galnotro.maa.ui.fragments.events

class ToplinkMoreFragment : BaseMoreFragment() {

    override fun getFragmentType(): Type {
        return Type.TYPE_MORE_TOPLINK
    }

}
