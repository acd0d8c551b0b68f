package com.quavavia.commons;

public final class R {
    public static final class color {
        public static final int cBackground=0x7f070039;
        public static final int cBlack=0x7f070031;
        public static final int cButtonText=0x7f070034;
        public static final int cLabel=0x7f070035;
        public static final int cLine=0x7f07003b;
        public static final int cMessageBackgroundRead=0x7f070045;
        public static final int cMessageBackgroundUnread=0x7f070046;
        public static final int cText=0x7f070036;
        public static final int cTextHelp=0x7f070037;
        public static final int cTextHighlight=0x7f070038;
        public static final int cWhite=0x7f070032;
        public static final int itemValue=0x7f070047;
        public static final int listItemDescriptionText=0x7f070044;
        public static final int listItemHeaderBackground=0x7f070042;
        public static final int listItemHeaderText=0x7f070043;
        public static final int messageReceivedBackground=0x7f070048;
        public static final int messageSentBackground=0x7f070049;
        public static final int pendingJobBackground=0x7f07003a;
        public static final int statusLogoffBottom=0x7f070041;
        public static final int statusLogoffTop=0x7f070040;
        public static final int statusLogonBottom=0x7f07003f;
        public static final int statusLogonTop=0x7f07003e;
        public static final int statusPanicBottom=0x7f07003d;
        public static final int statusPanicTop=0x7f07003c;
        public static final int transparent=0x7f070033;
    }
    public static final class dimen {
        public static final int textSizeButton=0x7f080030;
        public static final int textSizeHeading=0x7f080031;
        public static final int textSizeHorizontalPicker=0x7f080032;
        public static final int textSizeLabel=0x7f08002f;
        public static final int textSizeLarge=0x7f08002e;
        public static final int textSizeNormal=0x7f08002d;
        public static final int textSizeSmall=0x7f08002c;
        public static final int textSizeTiny=0x7f08002b;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020064;
    }
    public static final class id {
        public static final int btn_minus=0x7f0a0075;
        public static final int btn_plus=0x7f0a0077;
        public static final int dialog_big_alert_bOK=0x7f0a0063;
        public static final int dialog_big_alert_tvMessage=0x7f0a0062;
        public static final int edit_text=0x7f0a0076;
    }
    public static final class layout {
        public static final int dialog_big_alert=0x7f03001d;
        public static final int horizontal_number_picker=0x7f030022;
        public static final int round=0x7f030034;
    }
    public static final class string {
        public static final int app_name=0x7f0b001a;
        public static final int s_label_NO=0x7f0b001c;
        public static final int s_label_OK=0x7f0b001d;
        public static final int s_label_YES=0x7f0b001b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0c00eb;
        public static final int AppTheme=0x7f0c00ec;
    }
}
