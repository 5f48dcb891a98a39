package com.galnotro.maa.data

/**
 * A member the matchmaking suggests, with the interests the two share.
 */
class Recommendation {
    var account: Account? = null
    var description: String? = null
    var interests: Array<Interest>? = null
    var isMessageRecipient: Boolean = false

    class Account {
        var id: String? = null
        var fullName: String? = null
        var thumbnailUrl: String? = null
    }

    /**
     * The insights a member chose for one matchmaking action.
     */
    class Interest {
        var id: String? = null
        var action: Action? = null
        var insights: Array<Insight>? = null

        class Action {
            var id: String? = null
            var name: String? = null
            var description: String? = null
            var imageUrl: String? = null
        }

        class Insight {
            var id: String? = null
            var title: String? = null
            var imageUrl: String? = null
            var following: Boolean = false
            var score: Double = 0.0
        }
    }
}
