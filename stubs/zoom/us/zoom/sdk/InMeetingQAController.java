// Stands in for the Zoom Meeting SDK's InMeetingQAController (us.zoom.sdk), which is not served: Q&A is off here and holds
// no questions.
package us.zoom.sdk;

/**
 * Returns fixed values where the SDK's controller reads the meeting's Q&A state, and nothing here
 * registers or calls an InMeetingQAListener.
 */
public class InMeetingQAController {
    InMeetingQAController() {
    }

    public boolean isQAEnabled() {
        return false;
    }

    public int getOpenQuestionCount() {
        return 0;
    }

    public interface InMeetingQAListener {
        void onAllowAskQuestionAnonymousStatus(boolean anonymous);

        void onAllowAttendeeViewAllQuestionStatus(boolean viewAll);

        void onAllowAttendeeVoteupQuestionStatus(boolean voteup);

        void onAllowAttendeeCommentQuestionStatus(boolean comment);

        void onQAConnected(boolean connected);

        void onAddQuestion(String questionId, boolean success);

        void onAddAnswer(String answerId, boolean success);

        void onReceiveQuestion(String questionId);

        void onReceiveAnswer(String answerId);

        void onQAConnectStarted();

        void onQuestionMarkedAsDismissed(String questionId);

        void onReopenQuestion(String questionId);

        void onUserLivingReply(String questionId);

        void onUserEndLiving(String questionId);

        void onUpvoteQuestion(String questionId, boolean order);

        void onRevokeUpvoteQuestion(String questionId, boolean order);
    }
}
