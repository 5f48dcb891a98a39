/*
 * Coordinates the app's data fetches. Each server fetch is registered in CALLS as a Call that
 * carries one bit flag, a full-load handler and a delta handler. load runs the full handlers for
 * the flags selected in a bitmask. doDelta runs every delta handler, at most once per
 * DELTA_INTERVAL unless forced. Both store the run time under the lastDeltaTime preference. Each
 * Call's completion lambda ORs its flag into mResult, so mResult's bits mark the calls that have
 * reported finishing, while the agenda-loaded flag lives in shared preferences and is removed on
 * stop.
 */
package com.galnotro.maa.data

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galnotro.maa.App
import com.galnotro.maa.common.print
import com.galnotro.maa.connection.AuthServiceManager
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.ui.MainActivity

/**
 * The constructor is private, so the companion's instance is the only object, and every Call's
 * completion lambda reports to it.
 */
class AppDataLoader private constructor() : BaseAppDataLoader() {

    /**
     * Bitmask of finished calls. onCallFinished sets bits, and load and doDelta reset it; it
     * equals ALL once every call that was not skipped has reported.
     */
    private var mResult: Long = 0L

    fun load(calls: Long) {
        val prefs = App.instance.sharedPrefs
        val now = System.currentTimeMillis()
        // A full load also resets the delta clock, so an unforced doDelta within DELTA_INTERVAL of
        // it does nothing.
        prefs.edit().putLong("lastDeltaTime", now).apply()
        // Flags that were not requested count as already done. With ALL = 0x1FEFFF and calls =
        // EVENT or PROFILE (0x10001), mResult starts at 0x1EEFFE and reaches ALL after those two
        // calls report.
        mResult = ALL.and(calls.inv())
        for (call in CALLS) {
            // A call runs when its flag shares any bit with the mask, in CALLS order. DOCUMENTS
            // has no entry in CALLS, so that bit alone starts nothing.
            if (call.flag.and(calls) != 0L) execute(call)
        }
    }

    fun doDelta(force: Boolean) {
        val prefs = App.instance.sharedPrefs
        val now = System.currentTimeMillis()
        // DELTA_INTERVAL is in milliseconds because it is compared with currentTimeMillis. With a
        // stored 1,000,000 and now at 1,500,000, the 1,600,000 limit is not passed and nothing
        // runs. A missing key reads 0, so the first unforced call runs.
        if (force || now > prefs.getLong("lastDeltaTime", 0) + DELTA_INTERVAL) {
            // Unlike load, every call is rerun here, so no bit starts set.
            mResult = 0L
            prefs.edit().putLong("lastDeltaTime", now).apply()
            for (call in CALLS) executeDelta(call)
        }
    }

    /**
     * Reached through the completion lambda that each Call passes to the base class; OR makes a
     * repeated report harmless.
     */
    internal fun onCallFinished(flag: Long) {
        mResult = mResult.or(flag)
    }

    fun refreshAccessToken() {
        // A one-off Call outside CALLS, so doDelta never repeats it. Its flag is NONE, so its
        // report ORs in 0 and leaves mResult unchanged.
        execute(Call(NONE,
            executeHandler = {
                AuthServiceManager.instance.refreshAccessToken()
            },
            executeDeltaHandler = {}))
    }


    fun isAgendaLoaded(): Boolean {
        // Returns false when the flag was never set or after stop has removed it.
        return App.instance.sharedPrefs.getBoolean("agendaLoadedForCurrentEvent", false)
    }

    fun setAgendaIsLoaded(newValue: Boolean = true) {
        // commit writes synchronously before the broadcast is sent, so receivers of
        // ACTION_AGENDA_LOADED read the new value. The broadcast also goes out when newValue is
        // false.
        App.instance.sharedPrefs.edit().putBoolean("agendaLoadedForCurrentEvent", newValue).commit()
        LocalBroadcastManager.getInstance(App.instance)
            .sendBroadcast(Intent(MainActivity.ACTION_AGENDA_LOADED))
    }

    private fun clear() {
        App.instance.sharedPrefs.edit().remove("agendaLoadedForCurrentEvent").commit()
    }

    override fun stop() {
        // Removing the flag first means isAgendaLoaded returns false until setAgendaIsLoaded runs
        // again.
        clear()
        super.stop()
    }

    /**
     * Adds to the base Call a completion lambda that reports this flag to the singleton instance.
     */
    private class Call(flag: Long,
               executeHandler: () -> Unit,
               executeDeltaHandler: () -> Unit)
        : BaseAppDataLoader.Call(flag, executeHandler, executeDeltaHandler,
            { instance.onCallFinished(flag) }) {
    }

    companion object {
        /**
         * Each flag is a distinct power of two between bit 0 and bit 20, declared out of bit
         * order; NONE selects no call.
         */
        const val NONE = 0L
        const val EVENT = 1L
        const val EVENTS = 1L shl 1
        const val MY_AGENDA = 1L shl 3
        const val OFFICIAL_SESSIONS = 1L shl 2
        const val PARTICIPANTS = 1L shl 4
        const val ORGANIZATIONS = 1L shl 5
        const val DELEGATES = 1L shl 6
        const val PARTNERS = 1L shl 7
        const val VENUES = 1L shl 8
        const val ROOMS = 1L shl 9
        const val LOGIN_DELEGATORS = 1L shl 10
        const val LOGISTICS = 1L shl 11
        const val DOCUMENTS = 1L shl 12
        const val TIMEZONES = 1L shl 13
        const val FOLLOWED_PARTICIPANTS = 1L shl 14
        const val ORGANIZERS = 1L shl 15
        const val EVENTS_COMMUNITIES = 1L shl 19
        const val TOPLINK_INSIGHT_AREAS = 1L shl 17
        const val PRIVATE_SESSIONS = 1L shl 18
        const val PENDING_AGENDA_ITEMS = 1L shl 20
        const val PROFILE = 1L shl 16

        /**
         * Ten minutes in milliseconds. It is an Int, widened to Long when added to the stored
         * time.
         */
        private const val DELTA_INTERVAL = 600000

        /**
         * Initialized before ALL and instance, in declaration order. The manager singletons are
         * fetched once here and captured by the handlers.
         */
        private val CALLS = ArrayList<AppDataLoader.Call>().apply {
            val eventsServiceManager = EventsServiceManager.instance
            val toplinkServiceManager = ToplinkServiceManager.instance

            // Shared by the EVENTS full and delta handlers. The three fetches are guarded
            // separately, so one failure does not skip the others. The steps after them are
            // unguarded, so an exception there skips the broadcast.
            val userRelated: () -> Unit = {
                try {
                    EventsServiceManager.instance.getMe()
                } catch (ex: Exception) {
                    ex.print()
                }
                try {
                    eventsServiceManager.getPermissions()
                } catch (ex: Exception) {
                    ex.print()
                }
                try {
                    eventsServiceManager.getOrganisationInfo()
                } catch (ex: Exception) {
                    ex.print()
                }

                if (User.getCurrent()?.userMePermissions?.canAccess("messaging:access") == true) {
                    User.getCurrent()?.id?.let { SendbirdMessagesService.instance.connect(it) }
                }

                eventsServiceManager.getAndSaveFollowedTopicsToUserCache()
                eventsServiceManager.getAndSaveFollowedCommunitiesToUserCache()

                LocalBroadcastManager.getInstance(App.instance)
                    .sendBroadcast(Intent(MainActivity.ACTION_SYNC_MESSAGES))
            }

            val followedFollowing: () -> Unit = {
                eventsServiceManager.getFollowedParticipants()
                eventsServiceManager.getFollowingParticipants()
            }

            // A single try covers both fetches, so a failure in getEvent also skips getDocuments.
            val eventRelated: () -> Unit = {
                try {
                    eventsServiceManager.getEvent()
                    eventsServiceManager.getDocuments()
                } catch (ex: java.lang.Exception) {
                    ex.print()
                }
            }

            // Documents are fetched here under EVENT, not by a call of their own.
            this += AppDataLoader.Call(AppDataLoader.EVENT,
                executeHandler = eventRelated,
                executeDeltaHandler = eventRelated)

            // The EVENTS flag runs the user-related block, not an events fetch.
            this += AppDataLoader.Call(AppDataLoader.EVENTS,
                executeHandler = userRelated,
                executeDeltaHandler = userRelated)

            // Full and delta runs differ only in the sessions fetch; platforms are fetched the
            // same way both times.
            this += AppDataLoader.Call(AppDataLoader.OFFICIAL_SESSIONS,
                executeHandler = {
                    eventsServiceManager.getOfficialSessions()
                    eventsServiceManager.getEventPlatforms()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getOfficialSessionsDelta()
                    eventsServiceManager.getEventPlatforms()
                })

            // When both handlers are the same, every delta run repeats the whole fetch.
            this += AppDataLoader.Call(AppDataLoader.MY_AGENDA,
                executeHandler = {
                    eventsServiceManager.getMyAgenda()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getMyAgenda()
                })

            // From here on, most calls pair a full fetch with its matching Delta fetch.
            this += AppDataLoader.Call(AppDataLoader.PARTICIPANTS,
                executeHandler = {
                    eventsServiceManager.getParticipants()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getParticipantsDelta()
                })
            this += AppDataLoader.Call(AppDataLoader.ORGANIZATIONS,
                executeHandler = {
                    eventsServiceManager.getOrganizations()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getOrganizationsDelta()
                })
            this += AppDataLoader.Call(AppDataLoader.DELEGATES,
                executeHandler = {
                    eventsServiceManager.getDelegates()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getDelegatesDelta()
                })
            this += AppDataLoader.Call(AppDataLoader.PARTNERS,
                executeHandler = {
                    eventsServiceManager.getPartners()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getPartnersDelta()
                })
            this += AppDataLoader.Call(AppDataLoader.VENUES,
                executeHandler = {
                    eventsServiceManager.getVenues()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getVenuesDelta()
                })
            this += AppDataLoader.Call(AppDataLoader.ROOMS,
                executeHandler = {
                    eventsServiceManager.getRooms()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getRoomsDelta()
                })

            this += AppDataLoader.Call(AppDataLoader.LOGIN_DELEGATORS,
                executeHandler = {
                    eventsServiceManager.getLoginDelegators()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getLoginDelegatorsDelta()
                })

            this += AppDataLoader.Call(AppDataLoader.LOGISTICS,
                executeHandler = {
                    eventsServiceManager.getCurrentEventLogistics()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getCurrentEventLogistics()
                })

            this += AppDataLoader.Call(AppDataLoader.TIMEZONES,
                executeHandler = {
                    eventsServiceManager.getTimezones()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getTimezones()
                })

            this += AppDataLoader.Call(AppDataLoader.FOLLOWED_PARTICIPANTS,
                executeHandler = followedFollowing,
                executeDeltaHandler = followedFollowing)

            this += AppDataLoader.Call(AppDataLoader.ORGANIZERS,
                executeHandler = {
                    eventsServiceManager.getSessionsOrganizers()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getSessionsOrganizers()
                })

            this += AppDataLoader.Call(AppDataLoader.EVENTS_COMMUNITIES,
                executeHandler = {
                    eventsServiceManager.getCommunitiesMine()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getCommunitiesMine()
                })

            // One flag covers topics from the Toplink manager plus tracks, platforms and projects
            // from the events manager, in the same order for both handlers.
            this += AppDataLoader.Call(AppDataLoader.TOPLINK_INSIGHT_AREAS,
                executeHandler = {
                    toplinkServiceManager.getTopics()
                    eventsServiceManager.getTracks()
                    eventsServiceManager.getPlatforms()
                    eventsServiceManager.getMyProjectsMaybeCached()
                },
                executeDeltaHandler = {
                    toplinkServiceManager.getTopics()
                    eventsServiceManager.getTracks()
                    eventsServiceManager.getPlatforms()
                    eventsServiceManager.getMyProjectsMaybeCached()
                })

            this += AppDataLoader.Call(AppDataLoader.PRIVATE_SESSIONS,
                executeHandler = {
                    eventsServiceManager.getPrivateSessions()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getPrivateSessionsDelta()
                })

            this += AppDataLoader.Call(AppDataLoader.PENDING_AGENDA_ITEMS,
                executeHandler = {
                    eventsServiceManager.getPendingAgendaItems()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getPendingAgendaItems()
                })

            // PROFILE is bit 16 although it is added last. Order in CALLS sets the run order, not
            // the bit value.
            this += AppDataLoader.Call(AppDataLoader.PROFILE,
                executeHandler = {
                    eventsServiceManager.getMyProfile()
                },
                executeDeltaHandler = {
                    eventsServiceManager.getMyProfile()
                })
        }

        /**
         * Built from the flags in CALLS, so it must follow CALLS. It covers exactly the bits of
         * the calls in CALLS.
         */
        val ALL = CALLS.fold(0L) { acc, call -> acc.or(call.flag) }

        /**
         * Declared after CALLS and ALL, so both exist when the singleton is created. Call lambdas
         * read instance only when they run.
         */
        val instance = AppDataLoader()
    }
}
