package ch.itrust.pareto.baselibrary;

public final class R {
    public static final class anim {
        public static final int in_from_bottom=0x7f040001;
        public static final int in_from_left=0x7f040002;
        public static final int in_from_right=0x7f040003;
        public static final int in_from_top=0x7f040004;
        public static final int out_to_bottom=0x7f040005;
        public static final int out_to_left=0x7f040006;
        public static final int out_to_right=0x7f040007;
        public static final int out_to_top=0x7f040008;
        public static final int rotate_left=0x7f040009;
    }
    public static final class color {
        public static final int about_background=0x7f050000;
        public static final int info_text_color=0x7f050001;
        public static final int task_detail_background=0x7f050002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int background_repeat=0x7f020002;
        public static final int banner=0x7f020003;
        public static final int btn_black=0x7f020007;
        public static final int btn_blue=0x7f020008;
        public static final int btn_red=0x7f020009;
        public static final int button_error=0x7f02000a;
        public static final int button_ready=0x7f02000b;
        public static final int button_record=0x7f02000c;
        public static final int button_success=0x7f020011;
        public static final int button_upload=0x7f020012;
        public static final int centerimage=0x7f020013;
        public static final int disclosure=0x7f020037;
        public static final int failure=0x7f020038;
        public static final int green=0x7f020039;
        public static final int ic_launcher=0x7f02003b;
        public static final int icon_menu_black=0x7f02004a;
        public static final int manual_button=0x7f02005f;
        public static final int pareto_icon_512_fx_1=0x7f020061;
        public static final int phonebook_button=0x7f020063;
        public static final int red=0x7f020069;
        public static final int repeat_background=0x7f02006b;
        public static final int shadow_background=0x7f020072;
        public static final int task_row_background=0x7f020079;
        public static final int textview_border=0x7f02007a;
        public static final int yellow=0x7f020080;
    }
    public static final class id {
        public static final int Button01=0x7f0a001d;
        public static final int aboutAppNameAndVersion=0x7f0a000e;
        public static final int aboutVersion=0x7f0a000f;
        public static final int action_settings=0x7f0a00d9;
        public static final int activity_about=0x7f0a002d;
        public static final int activity_main=0x7f0a002b;
        public static final int bottomLayout=0x7f0a0038;
        public static final int button4=0x7f0a003e;
        public static final int buttonAbout=0x7f0a003c;
        public static final int buttonAboutTask=0x7f0a0020;
        public static final int buttonDelegateListDOne=0x7f0a0024;
        public static final int buttonDelegateListDOneTask=0x7f0a001e;
        public static final int buttonDelegateUserDel=0x7f0a0029;
        public static final int buttonDelegateUserNew=0x7f0a003f;
        public static final int buttonDelegationListShow=0x7f0a0022;
        public static final int buttonRefresh=0x7f0a0023;
        public static final int buttonSave=0x7f0a0025;
        public static final int button_task_detail_back=0x7f0a0015;
        public static final int centerimageLayout=0x7f0a0032;
        public static final int contacts=0x7f0a0079;
        public static final int editTextEmail=0x7f0a0028;
        public static final int editTextFirstName=0x7f0a0026;
        public static final int editTextLastName=0x7f0a0027;
        public static final int flipperView1=0x7f0a002a;
        public static final int imageLogoNewContainer=0x7f0a0036;
        public static final int imageView1=0x7f0a003b;
        public static final int imageView4=0x7f0a003a;
        public static final int imageViewCenterimage=0x7f0a0033;
        public static final int imageViewLogo=0x7f0a0037;
        public static final int item1=0x7f0a00da;
        public static final int item2=0x7f0a00db;
        public static final int layoutBackgroundViewMain=0x7f0a0031;
        public static final int listView1=0x7f0a0021;
        public static final int logoLayout=0x7f0a0035;
        public static final int manual=0x7f0a0078;
        public static final int queueSizeInfo=0x7f0a0014;
        public static final int recordButtonView=0x7f0a0034;
        public static final int taskStatusIcon=0x7f0a00d5;
        public static final int taskTitle=0x7f0a00d6;
        public static final int task_detail_description_text_view=0x7f0a0016;
        public static final int task_detail_details_label=0x7f0a001b;
        public static final int task_detail_details_text_view=0x7f0a001c;
        public static final int task_detail_due_date_text_view=0x7f0a0019;
        public static final int task_detail_owner_text_view=0x7f0a001a;
        public static final int task_detail_status_image=0x7f0a0017;
        public static final int task_detail_status_text_view=0x7f0a0018;
        public static final int textView2=0x7f0a0011;
        public static final int textView3=0x7f0a0012;
        public static final int textView4=0x7f0a0013;
        public static final int textView5=0x7f0a0010;
        public static final int textViewError=0x7f0a001f;
        public static final int textViewInfo=0x7f0a0039;
        public static final int toast_layout_root=0x7f0a00d7;
        public static final int tooltipText=0x7f0a00d8;
        public static final int webView1=0x7f0a003d;
        public static final int web_view=0x7f0a002c;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_base_about=0x7f030001;
        public static final int activity_base_task_detail=0x7f030002;
        public static final int activity_base_task_list=0x7f030003;
        public static final int activity_delegation_edit=0x7f030004;
        public static final int activity_delegation_list=0x7f030005;
        public static final int activity_flipper=0x7f030006;
        public static final int activity_main3=0x7f030008;
        public static final int activity_settings=0x7f030009;
        public static final int activity_web_view=0x7f03000a;
        public static final int base_activity_main=0x7f03000e;
        public static final int delegate_user_popup=0x7f030011;
        public static final int taskrowlayout=0x7f030022;
        public static final int toast_layout=0x7f030023;
    }
    public static final class menu {
        public static final int base_about=0x7f090000;
        public static final int base_task_detail=0x7f090001;
        public static final int base_task_list=0x7f090002;
        public static final int delegation_edit=0x7f090003;
        public static final int delegation_list=0x7f090004;
        public static final int main=0x7f090005;
        public static final int settings=0x7f090006;
        public static final int web_view=0x7f090007;
    }
    public static final class string {
        public static final int action_check_connection=0x7f070007;
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int button_about=0x7f07000e;
        public static final int button_cancel=0x7f07000f;
        public static final int button_done=0x7f07000c;
        public static final int button_save=0x7f07000d;
        public static final int delegate_user_contacts=0x7f070017;
        public static final int delegate_user_manual=0x7f070016;
        public static final int delete_log_file=0x7f070009;
        public static final int hello_world=0x7f070002;
        public static final int notification_status=0x7f070011;
        public static final int preference_group_authentication=0x7f070012;
        public static final int preference_group_notifications=0x7f070013;
        public static final int queuesize_tooltip=0x7f070014;
        public static final int send_log_file=0x7f070008;
        public static final int server_error=0x7f070027;
        public static final int settings_email=0x7f07000b;
        public static final int settings_password=0x7f07000a;
        public static final int task_detail_back_button=0x7f070020;
        public static final int task_detail_description=0x7f07001b;
        public static final int task_detail_details=0x7f07001e;
        public static final int task_detail_due_date=0x7f070026;
        public static final int task_detail_owner=0x7f07001d;
        public static final int task_detail_poke=0x7f07001f;
        public static final int task_detail_poke_short=0x7f070025;
        public static final int task_detail_status=0x7f07001c;
        public static final int task_status_done=0x7f070023;
        public static final int task_status_fail=0x7f070024;
        public static final int task_status_new=0x7f070021;
        public static final int task_status_read=0x7f070022;
        public static final int title_activity_base_about=0x7f070019;
        public static final int title_activity_base_task_detail=0x7f07001a;
        public static final int title_activity_base_task_list=0x7f070018;
        public static final int title_activity_delegation_edit=0x7f070006;
        public static final int title_activity_delegation_list=0x7f070005;
        public static final int title_activity_delegation_list_short=0x7f070010;
        public static final int title_activity_settings=0x7f070004;
        public static final int title_activity_web_view=0x7f070003;
        public static final int vibration_status=0x7f070015;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
