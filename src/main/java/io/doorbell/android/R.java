package io.doorbell.android;

public final class R {

    public static final class dimen {
        public static final int form_side_padding = 2131296281;
    }

    public static final class string {
        public static final int doorbell_cancel = 2131165363;
        public static final int doorbell_email_hint = 2131165364;
        public static final int doorbell_message_hint = 2131165365;
        public static final int doorbell_send = 2131165366;
        public static final int doorbell_sending = 2131165291;
        public static final int doorbell_title = 2131165367;
        public static final int doorbell_version = 2131165368;
    }
}
