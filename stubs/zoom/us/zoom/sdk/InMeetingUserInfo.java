// Stands in for the Zoom Meeting SDK's InMeetingUserInfo (us.zoom.sdk), which is not served: a meeting user's role.
package us.zoom.sdk;

public class InMeetingUserInfo {
    public enum InMeetingUserRole { USERROLE_HOST, USERROLE_COHOST, USERROLE_ATTENDEE }

    private final InMeetingUserRole role;

    public InMeetingUserInfo(InMeetingUserRole role) {
        this.role = role;
    }

    public InMeetingUserRole getInMeetingUserRole() {
        return role;
    }
}
