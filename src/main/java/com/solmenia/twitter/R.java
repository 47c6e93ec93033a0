package com.solmenia.twitter;

public final class R {
    public static final class anim {
        public static final int fade_in = 0x7f040000;
        public static final int fade_out = 0x7f040001;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_auto_activity_tracking = 0x7f060002;
        public static final int ga_debug = 0x7f060000;
        public static final int ga_dryRun = 0x7f060001;
    }
    public static final class dimen {
        public static final int horizontalScrollHeight = 0x7f070002;
        public static final int radioInfoHeight = 0x7f070003;
        public static final int relativeHeight = 0x7f070001;
        public static final int settingsButtonHeight = 0x7f070005;
        public static final int settingsButtonWidth = 0x7f070004;
        public static final int settingsTextHeight = 0x7f070007;
        public static final int settingsTextWidth = 0x7f070006;
        public static final int televisionScrollViewHeight = 0x7f070000;
        public static final int textSize = 0x7f070009;
        public static final int textSizeSmall = 0x7f070008;
    }
    public static final class drawable {
        public static final int backblack = 0x7f020000;
        public static final int background = 0x7f020001;
        public static final int background_contact_form = 0x7f020002;
        public static final int background_horizontal_scroll = 0x7f020003;
        public static final int background_now_playing = 0x7f020004;
        public static final int button_contact_close = 0x7f020005;
        public static final int button_contact_open = 0x7f020006;
        public static final int button_left = 0x7f020007;
        public static final int button_left_normal = 0x7f020008;
        public static final int button_left_pressed = 0x7f020009;
        public static final int button_locate_new_tv = 0x7f02000a;
        public static final int button_locate_new_tv_normal = 0x7f02000b;
        public static final int button_locate_new_tv_pressed = 0x7f02000c;
        public static final int button_locatetv = 0x7f02000d;
        public static final int button_locatetv_normal = 0x7f02000e;
        public static final int button_locatetv_pressed = 0x7f02000f;
        public static final int button_normal = 0x7f020010;
        public static final int button_pressed = 0x7f020011;
        public static final int button_right = 0x7f020012;
        public static final int button_right_normal = 0x7f020013;
        public static final int button_right_pressed = 0x7f020014;
        public static final int button_settings_off = 0x7f020015;
        public static final int button_settings_on = 0x7f020016;
        public static final int button_share_song = 0x7f020017;
        public static final int button_share_song_normal = 0x7f020018;
        public static final int button_share_song_pressed = 0x7f020019;
        public static final int button_twitter_account = 0x7f02001a;
        public static final int button_twitter_account_normal = 0x7f02001b;
        public static final int button_twitter_account_pressed = 0x7f02001c;
        public static final int button_twitter_favorite = 0x7f02001d;
        public static final int button_twitter_favorite_normal = 0x7f02001e;
        public static final int button_twitter_favorite_pressed = 0x7f02001f;
        public static final int button_twitter_reply_normal = 0x7f020020;
        public static final int button_twitter_reply_pressed = 0x7f020021;
        public static final int button_twitter_retweet_normal = 0x7f020022;
        public static final int button_twitter_retweet_pressed = 0x7f020023;
        public static final int button_white = 0x7f020024;
        public static final int contact_frame = 0x7f020025;
        public static final int greyback = 0x7f020026;
        public static final int ic_launcher = 0x7f020027;
        public static final int listview = 0x7f020028;
        public static final int listview_normal = 0x7f020029;
        public static final int listview_pressed = 0x7f02002a;
        public static final int logo_email = 0x7f02002b;
        public static final int logo_phone = 0x7f02002c;
        public static final int logo_sms = 0x7f02002d;
        public static final int logo_top = 0x7f02002e;
        public static final int splash_screen = 0x7f02002f;
        public static final int top_scroll = 0x7f020030;
        public static final int twitter_feed_logo = 0x7f020031;
    }
    public static final class id {
        public static final int buttonContact = 0x7f080007;
        public static final int buttonLocateNewTv = 0x7f08001b;
        public static final int buttonSearch = 0x7f080004;
        public static final int buttonShareThisSong = 0x7f08000c;
        public static final int buttonTweet = 0x7f080028;
        public static final int buttonTwitterCommit = 0x7f080025;
        public static final int buttonTwitterFavorite = 0x7f080022;
        public static final int buttonTwitterReply = 0x7f080020;
        public static final int buttonTwitterRetweet = 0x7f080021;
        public static final int chooseTextView = 0x7f080000;
        public static final int contactEmailTextView = 0x7f080013;
        public static final int contactFormLayout = 0x7f080010;
        public static final int contactPhoneTextView = 0x7f080011;
        public static final int contactSmsTextView = 0x7f080012;
        public static final int editTextTweet = 0x7f080027;
        public static final int editTextTwitterMessage = 0x7f080024;
        public static final int horizontalContainer = 0x7f080006;
        public static final int imageViewSong = 0x7f080009;
        public static final int layoutTVs = 0x7f080003;
        public static final int layoutTwitterFeeds = 0x7f08000f;
        public static final int radioInfoContainer = 0x7f080008;
        public static final int relativeContainerTD = 0x7f080005;
        public static final int rememberTextView = 0x7f080001;
        public static final int scrollTelevisions = 0x7f080002;
        public static final int scrollViewTwitterFeeds = 0x7f08000e;
        public static final int selectedTwitterFeedLayout = 0x7f080023;
        public static final int settingsAccelerometer = 0x7f080014;
        public static final int settingsAccelerometerStatusTextView = 0x7f080015;
        public static final int settingsTV = 0x7f080016;
        public static final int settingsTvNameTextView = 0x7f080017;
        public static final int settingsTvStatusTextView = 0x7f080018;
        public static final int settingsTwitterAccount = 0x7f080019;
        public static final int settingsTwitterTextView = 0x7f08001a;
        public static final int statusTextView = 0x7f08002a;
        public static final int textViewSongTitle = 0x7f08000a;
        public static final int textViewSongWriter = 0x7f08000b;
        public static final int textViewTwitterDialogHeader = 0x7f080026;
        public static final int thumbnailImageView = 0x7f080029;
        public static final int tvAddressTextView = 0x7f08001e;
        public static final int tvCheckBox = 0x7f08001f;
        public static final int tvLeftLayout = 0x7f08001c;
        public static final int tvNameTextView = 0x7f08001d;
        public static final int twitterFeedStatusTextView = 0x7f08000d;
    }
    public static final class layout {
        public static final int initial = 0x7f030000;
        public static final int main = 0x7f030001;
        public static final int settings = 0x7f030002;
        public static final int splash = 0x7f030003;
        public static final int tv_layout = 0x7f030004;
        public static final int twitter = 0x7f030005;
        public static final int twitter_dialog_simple = 0x7f030006;
        public static final int twitter_feed_layout = 0x7f030007;
    }
    public static final class string {
        public static final int Accelerometer = 0x7f05000a;
        public static final int CallTheStudio = 0x7f050015;
        public static final int ChooseYourTV = 0x7f050003;
        public static final int Done = 0x7f050004;
        public static final int EmailAddress = 0x7f050014;
        public static final int ErrorLoadingTwitterFeeds = 0x7f050019;
        public static final int GABack = 0x7f05001f;
        public static final int GACloseContactForm = 0x7f050023;
        public static final int GAConnectToTV = 0x7f05001b;
        public static final int GAContactEmail = 0x7f050026;
        public static final int GAContactPhone = 0x7f050024;
        public static final int GAContactSMS = 0x7f050025;
        public static final int GADisableAccelerometer = 0x7f05002b;
        public static final int GAEnableAccelerometer = 0x7f05002a;
        public static final int GAForgetTv = 0x7f050028;
        public static final int GAForgetTwitterAccount = 0x7f050029;
        public static final int GAHorizontalListViewElement = 0x7f050020;
        public static final int GALocateNewTv = 0x7f05002c;
        public static final int GALocateTV = 0x7f05001a;
        public static final int GAOpenContactForm = 0x7f050022;
        public static final int GARemoveStoredTV = 0x7f05001d;
        public static final int GASettings = 0x7f05001e;
        public static final int GAShareThisSong = 0x7f050021;
        public static final int GAStoreTV = 0x7f05001c;
        public static final int GATwitterFavorite = 0x7f05002f;
        public static final int GATwitterFeed = 0x7f050027;
        public static final int GATwitterReply = 0x7f05002d;
        public static final int GATwitterRetweet = 0x7f05002e;
        public static final int GATwitterSendReply = 0x7f050030;
        public static final int GATwitterSendRetweet = 0x7f050031;
        public static final int LoadingTwitterFeeds = 0x7f050018;
        public static final int NoStoredTv = 0x7f05000e;
        public static final int NotLoggedIn = 0x7f050010;
        public static final int OFF = 0x7f05000c;
        public static final int ON = 0x7f05000b;
        public static final int PhoneNumber = 0x7f050012;
        public static final int RememberMyChoice = 0x7f050002;
        public static final int Remembered = 0x7f05000d;
        public static final int Retweeted = 0x7f050009;
        public static final int SendRetweet = 0x7f050008;
        public static final int SendTweet = 0x7f050006;
        public static final int SendUsAnEmail = 0x7f050017;
        public static final int Sent = 0x7f050007;
        public static final int ShareThisSong = 0x7f050005;
        public static final int SmsNumber = 0x7f050013;
        public static final int TextTheStudio = 0x7f050016;
        public static final int Tweet = 0x7f050011;
        public static final int TwitterAccount = 0x7f05000f;
        public static final int app_name = 0x7f050001;
        public static final int ga_api_key = 0x7f050000;
    }
}
