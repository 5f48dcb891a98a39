// Stands in for the R class of the Zoom SDK's us.zoom.androidlib, which is not served. The app's adapters look up
// an ImageView by R.id.image: it takes the value of the app's own id "image" (com.galnotro.maa.R.id.image), so
// layouts name that view @+id/image; 0x7e000001, which no app id uses, when the app has no such id.
package us.zoom.androidlib;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int image = appId("image", 0x7e000001);

        private id() {
        }

        private static int appId(String name, int fallback) {
            try {
                return Class.forName("com.galnotro.maa.R$id").getField(name).getInt(null);
            } catch (ReflectiveOperationException e) {
                return fallback;
            }
        }
    }
}
