package ch.talderen.oscar;

public final class R {
    public static final class attr {
        /**  Class name of the label format implementation 
             <p>Must be full path (package + class name) to the class and the class must have default empty constructor
        */
        public static final int labelerClass = 0x7f010000;
        /**  Format of the time entry label e.g. <code>d.M</code> would be day.month (1.4.)  */
        public static final int labelerFormat = 0x7f010001;
        /**  Width of child view 
        */
        public static final int childWidth = 0x7f010002;
        /**  Height of child view 
        */
        public static final int childHeight = 0x7f010003;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking = 0x7f070000;
        public static final int ga_reportUncaughtExceptions = 0x7f070001;
        /**  Indicates if the saving tips are enabled. 
         */
        public static final int saving_tips_enabled = 0x7f070002;
        /**  Indicates if the counter of tabs should get a corresponding background with every new tip. 
         */
        public static final int saving_tips_show_status_new_tips = 0x7f070003;
    }
    public static final class style {
        /**  SCROLLER 
        */
        public static final int Scroller = 0x7f0a0000;
        public static final int header = 0x7f0a0001;
        public static final int ocarHeader = 0x7f0a0002;
        /**  TEXT 
        */
        public static final int subTitleStyle = 0x7f0a0003;
        public static final int textCommentSmallStyle = 0x7f0a0004;
        public static final int textNewsDescStyle = 0x7f0a0005;
        public static final int textNewsRead = 0x7f0a0006;
        public static final int textNewsUnread = 0x7f0a0007;
        public static final int textSmallStyle = 0x7f0a0008;
        public static final int textStyle = 0x7f0a0009;
        public static final int textStyleGraphDetailList = 0x7f0a000a;
        public static final int textStyleWhite = 0x7f0a000b;
        public static final int textVerySmallStyle = 0x7f0a000c;
        public static final int texthelloSmallStyle = 0x7f0a000d;
        public static final int titleStyle = 0x7f0a000e;
        public static final int titleStyleWhite = 0x7f0a000f;
    }
    /**  LAYOUT 
    */
    public static final class layout {
        public static final int counterentry_list = 0x7f030000;
        public static final int counterentry_list_item = 0x7f030001;
        public static final int counterentry_list_item_single = 0x7f030002;
        public static final int datetimeslider = 0x7f030003;
        public static final int defaultdateslider = 0x7f030004;
        public static final int dialog_choose_date = 0x7f030005;
        public static final int dialogbuttons = 0x7f030006;
        public static final int dialogtitle = 0x7f030007;
        public static final int fragment_effizienz = 0x7f030008;
        public static final int fragment_effizienz_detail = 0x7f030009;
        public static final int fragment_erinnerung = 0x7f03000a;
        public static final int fragment_hello = 0x7f03000b;
        public static final int fragment_license = 0x7f03000c;
        public static final int fragment_login = 0x7f03000d;
        public static final int fragment_nachbarn = 0x7f03000e;
        public static final int fragment_nachbarn_bar_line = 0x7f03000f;
        public static final int fragment_nachbarn_detail = 0x7f030010;
        public static final int fragment_news = 0x7f030011;
        public static final int fragment_news_detail = 0x7f030012;
        public static final int fragment_pager = 0x7f030013;
        public static final int fragment_pager_list = 0x7f030014;
        public static final int fragment_reminder = 0x7f030015;
        public static final int fragment_verbrauch = 0x7f030016;
        public static final int fragment_view_effizienz_detail = 0x7f030017;
        public static final int fragment_webgraph = 0x7f030018;
        public static final int fragment_zaehlerstand = 0x7f030019;
        public static final int graphentry_list = 0x7f03001a;
        public static final int graphentry_list_item = 0x7f03001b;
        public static final int main = 0x7f03001c;
        public static final int meter_spinner = 0x7f03001d;
        public static final int meter_spinner_textview = 0x7f03001e;
        public static final int navigation_item = 0x7f03001f;
        public static final int news_detail_pager = 0x7f030020;
        public static final int news_list_item = 0x7f030021;
        public static final int oscar_activity_header = 0x7f030022;
        public static final int overlay = 0x7f030023;
        public static final int save_cancel_button = 0x7f030024;
        public static final int simple_main = 0x7f030025;
        public static final int splashscreen = 0x7f030026;
        public static final int timeslider = 0x7f030027;
    }
    public static final class id {
        public static final int Progress = 0x7f09003b;
        /**  The badge textview 
        */
        public static final int badge_view = 0x7f090000;
        public static final int button_effizienz = 0x7f090032;
        public static final int button_erinnerung = 0x7f090031;
        public static final int button_info = 0x7f090035;
        public static final int button_login = 0x7f09003c;
        public static final int button_nachbar = 0x7f090034;
        public static final int button_sync = 0x7f09003e;
        public static final int button_verbrauch = 0x7f090033;
        public static final int button_zaehler = 0x7f090030;
        public static final int chart = 0x7f090062;
        public static final int cosumation = 0x7f09007c;
        public static final int counter_entry_overlay = 0x7f090001;
        public static final int date = 0x7f09007b;
        public static final int dateSliderButLayout = 0x7f09000d;
        public static final int dateSliderCancelButton = 0x7f09000f;
        public static final int dateSliderContainer = 0x7f090007;
        public static final int dateSliderOkButton = 0x7f09000e;
        public static final int dateSliderTitleText = 0x7f090010;
        public static final int defaultDateSelectButton = 0x7f090084;
        public static final int description = 0x7f09007f;
        public static final int dialog_date_picker_loginscrollview = 0x7f090008;
        public static final int efficiency_scrollview = 0x7f090011;
        public static final int fragment_efficiency_button_more = 0x7f09001b;
        public static final int fragment_efficiency_detail_electro_title = 0x7f090026;
        public static final int fragment_efficiency_detail_group = 0x7f09001f;
        public static final int fragment_efficiency_detail_housetype = 0x7f090064;
        public static final int fragment_efficiency_detail_housetype_checkApartment = 0x7f090021;
        public static final int fragment_efficiency_detail_housetype_checkHouse = 0x7f090020;
        public static final int fragment_efficiency_detail_housetype_title = 0x7f09001e;
        public static final int fragment_efficiency_detail_numberOfElectro = 0x7f090065;
        public static final int fragment_efficiency_detail_numberOfElectro_spinner = 0x7f090027;
        public static final int fragment_efficiency_detail_people_seeker = 0x7f09002d;
        public static final int fragment_efficiency_detail_people_seeker_value = 0x7f09002c;
        public static final int fragment_efficiency_detail_people_title = 0x7f09002b;
        public static final int fragment_efficiency_detail_people_value = 0x7f090067;
        public static final int fragment_efficiency_detail_primary_heater = 0x7f090022;
        public static final int fragment_efficiency_detail_primary_heater_spinner = 0x7f090023;
        public static final int fragment_efficiency_detail_size = 0x7f090066;
        public static final int fragment_efficiency_detail_size_seeker = 0x7f09002a;
        public static final int fragment_efficiency_detail_size_seeker_value = 0x7f090029;
        public static final int fragment_efficiency_detail_size_title = 0x7f090028;
        public static final int fragment_efficiency_detail_water = 0x7f090024;
        public static final int fragment_efficiency_detail_water_spinner = 0x7f090025;
        public static final int fragment_efficiency_highEff_label = 0x7f090015;
        public static final int fragment_efficiency_image1 = 0x7f090016;
        public static final int fragment_efficiency_image2 = 0x7f090017;
        public static final int fragment_efficiency_lowEff = 0x7f090019;
        public static final int fragment_efficiency_meterSpinner = 0x7f090014;
        public static final int fragment_efficiency_overlay = 0x7f09001c;
        public static final int fragment_efficiency_progress = 0x7f090018;
        public static final int fragment_efficiency_text = 0x7f09001a;
        public static final int fragment_efficiency_title = 0x7f090013;
        public static final int fragment_login_button_more = 0x7f09003f;
        public static final int fragment_measurement_button_changeDate = 0x7f090075;
        public static final int fragment_measurement_button_more = 0x7f090077;
        public static final int fragment_measurement_button_save_measurment = 0x7f090076;
        public static final int fragment_measurement_contentLinearLayout = 0x7f090009;
        public static final int fragment_measurement_detail_date = 0x7f090004;
        public static final int fragment_measurement_detail_ht_field = 0x7f090002;
        public static final int fragment_measurement_detail_nt_field = 0x7f090003;
        public static final int fragment_measurement_detail_single_field = 0x7f090006;
        public static final int fragment_measurement_detail_time = 0x7f090005;
        public static final int fragment_measurement_measurement_Datetext = 0x7f090074;
        public static final int fragment_measurement_measurement_highPrice = 0x7f090072;
        public static final int fragment_measurement_measurement_lowPrice = 0x7f090073;
        public static final int fragment_measurement_meterSpinner = 0x7f09006d;
        public static final int fragment_measurement_meter_entry = 0x7f090070;
        public static final int fragment_measurement_title = 0x7f09006c;
        public static final int fragment_measurement_webview = 0x7f09006e;
        public static final int fragment_measurment_TimePicker = 0x7f09000c;
        /**  Dialog Fragment Date Selection 
        */
        public static final int fragment_measurment_datePicker = 0x7f09000b;
        public static final int fragment_neighbor_bar = 0x7f09004e;
        public static final int fragment_neighbor_button_more = 0x7f090049;
        public static final int fragment_neighbor_compare_consuption_label = 0x7f090045;
        public static final int fragment_neighbor_consumption_field = 0x7f09004c;
        public static final int fragment_neighbor_current_consumption_label = 0x7f090043;
        public static final int fragment_neighbor_current_kWHWeek_label = 0x7f09004d;
        public static final int fragment_neighbor_meterSpinner = 0x7f090042;
        public static final int fragment_neighbor_neighbor_detail_city = 0x7f090053;
        public static final int fragment_neighbor_neighbor_detail_city_field = 0x7f090054;
        public static final int fragment_neighbor_neighbor_detail_country = 0x7f09004f;
        public static final int fragment_neighbor_neighbor_detail_country_spinner = 0x7f090050;
        public static final int fragment_neighbor_neighbor_detail_hausenr_field = 0x7f090058;
        public static final int fragment_neighbor_neighbor_detail_nr = 0x7f090057;
        public static final int fragment_neighbor_neighbor_detail_street = 0x7f090055;
        public static final int fragment_neighbor_neighbor_detail_street_field = 0x7f090056;
        public static final int fragment_neighbor_neighbor_detail_zip = 0x7f090051;
        public static final int fragment_neighbor_neighbor_detail_zip_field = 0x7f090052;
        public static final int fragment_neighbor_neighbor_label = 0x7f090046;
        public static final int fragment_neighbor_overlay = 0x7f09004a;
        public static final int fragment_neighbor_progressbar = 0x7f090047;
        public static final int fragment_neighbor_title = 0x7f090041;
        public static final int fragment_neightbor_consumption_bar_1 = 0x7f090044;
        public static final int fragment_neightbor_consumption_bar_2 = 0x7f090048;
        public static final int fragment_overlay_text = 0x7f090081;
        public static final int fragment_reminder_button_time = 0x7f09005f;
        public static final int fragment_reminder_day_spinner = 0x7f09005e;
        public static final int fragment_reminder_toggle = 0x7f090060;
        public static final int fragment_verbrauch_layover = 0x7f090063;
        public static final int fragment_verbrauch_meter_spinner = 0x7f090061;
        public static final int header1 = 0x7f090078;
        public static final int header2 = 0x7f090079;
        public static final int header3 = 0x7f09007a;
        public static final int icon = 0x7f09007e;
        public static final int icon_list_follow = 0x7f090080;
        public static final int license_webview = 0x7f090036;
        public static final int link_oscar = 0x7f09003d;
        public static final int login_buttonlayout = 0x7f090012;
        public static final int login_password = 0x7f09003a;
        public static final int login_text = 0x7f090038;
        public static final int login_username = 0x7f090039;
        public static final int loginscrollview = 0x7f09001d;
        public static final int measurement_text = 0x7f090071;
        public static final int meter_spinner = 0x7f09006a;
        public static final int neibgor_bar_button = 0x7f09004b;
        public static final int neigbor_scrollview = 0x7f090040;
        public static final int news_fragment_title = 0x7f090059;
        public static final int ok_button = 0x7f090068;
        public static final int oscar_cancel_button = 0x7f090083;
        public static final int oscar_save_button = 0x7f090082;
        public static final int pager = 0x7f09005b;
        public static final int reminder_text = 0x7f09005d;
        /**  Main Menu Including Button 
        */
        public static final int rootLayout_hello = 0x7f09002f;
        public static final int save_cancel_button = 0x7f09002e;
        public static final int selectedDateLabel = 0x7f090085;
        public static final int text = 0x7f09000a;
        public static final int textview = 0x7f090037;
        public static final int title = 0x7f090069;
        public static final int view_pager_navigationLayout = 0x7f09005c;
        public static final int webViewLiveData = 0x7f09006f;
        public static final int webgraph = 0x7f09006b;
        public static final int webview = 0x7f09005a;
        public static final int weeklyConsumation = 0x7f09007d;
    }
    public static final class styleable {
        public static final int[] ScrollLayout = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        /**
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ScrollLayout_childHeight ch.talderen.oscar:childHeight}</code></td><td> Height of child view</td></tr>
           <tr><td><code>{@link #ScrollLayout_childWidth ch.talderen.oscar:childWidth}</code></td><td> Width of child view</td></tr>
           <tr><td><code>{@link #ScrollLayout_labelerClass ch.talderen.oscar:labelerClass}</code></td><td> Class name of the label format implementation</td></tr>
           <tr><td><code>{@link #ScrollLayout_labelerFormat ch.talderen.oscar:labelerFormat}</code></td><td> Format of the time entry label</td></tr>
           </table>
           @see #ScrollLayout_childHeight
           @see #ScrollLayout_childWidth
           @see #ScrollLayout_labelerClass
           @see #ScrollLayout_labelerFormat
         */
        public static final int ScrollLayout_childHeight = 3;
        public static final int ScrollLayout_childWidth = 2;
        public static final int ScrollLayout_labelerClass = 0;
        public static final int ScrollLayout_labelerFormat = 1;
    };
    public static final class dimen {
        /**  Default screen margins, per the Android Design guidelines. 
         */
        public static final int activity_horizontal_margin = 0x7f080000;
        public static final int activity_vertical_margin = 0x7f080001;
    }
    public static final class drawable {
        public static final int app_icon = 0x7f020000;
        public static final int background = 0x7f020001;
        public static final int badge_background = 0x7f020002;
        public static final int button_back = 0x7f020003;
        public static final int button_back_selected = 0x7f020004;
        public static final int button_effizienz = 0x7f020005;
        public static final int button_erinnerung = 0x7f020006;
        public static final int button_graph_back = 0x7f020007;
        public static final int button_graph_back_selected = 0x7f020008;
        public static final int button_graph_next = 0x7f020009;
        public static final int button_graph_next_selected = 0x7f02000a;
        public static final int button_info = 0x7f02000b;
        public static final int button_nachbar = 0x7f02000c;
        public static final int button_verbrauch = 0x7f02000d;
        public static final int button_zaehler = 0x7f02000e;
        public static final int detail_indicator = 0x7f02000f;
        public static final int detail_indicator_new = 0x7f020010;
        public static final int drawable_background = 0x7f020011;
        public static final int drawable_background_no_padding = 0x7f020012;
        public static final int efficiciency_a_black = 0x7f020013;
        public static final int efficiciency_b_black = 0x7f020014;
        public static final int efficiciency_c_black = 0x7f020015;
        public static final int efficiciency_d_black = 0x7f020016;
        public static final int efficiciency_e_black = 0x7f020017;
        public static final int efficiciency_f_black = 0x7f020018;
        public static final int efficiciency_g_black = 0x7f020019;
        public static final int efficiciency_na_black = 0x7f02001a;
        public static final int gear_icon = 0x7f02001b;
        public static final int ic_launcher = 0x7f02001c;
        public static final int image_menu_lower_right = 0x7f02001d;
        public static final int image_menu_lower_rightpng = 0x7f02001e;
        public static final int image_menu_upper_right = 0x7f02001f;
        public static final int info_icon = 0x7f020020;
        public static final int left_shadow = 0x7f020021;
        public static final int load = 0x7f020022;
        public static final int logo_bkw = 0x7f020023;
        public static final int menubutton_buddies = 0x7f020024;
        public static final int menubutton_efficiency = 0x7f020025;
        public static final int menubutton_graph = 0x7f020026;
        public static final int menubutton_info = 0x7f020027;
        public static final int menubutton_meter = 0x7f020028;
        public static final int menubutton_neighbour = 0x7f020029;
        public static final int menubutton_notification = 0x7f02002a;
        public static final int navigation_background = 0x7f02002b;
        public static final int neigbor_bar_button = 0x7f02002c;
        public static final int oscar_button = 0x7f02002d;
        public static final int oscar_button_green = 0x7f02002e;
        public static final int oscar_header_background = 0x7f02002f;
        public static final int oscar_spinner = 0x7f020030;
        public static final int oskar = 0x7f020031;
        public static final int right_shadow = 0x7f020032;
        public static final int slider_back = 0x7f020033;
        public static final int spinner_transparent = 0x7f020034;
        public static final int splash = 0x7f020035;
        public static final int backgroundColor = 0x7f020036;
        public static final int blueColor = 0x7f020037;
        public static final int buttonGradientEndColor = 0x7f020038;
        public static final int buttonGradientStartColor = 0x7f020039;
        public static final int buttonStrokeColor = 0x7f02003a;
        public static final int mainColor = 0x7f02003b;
        public static final int mainShadedColor = 0x7f02003c;
    }
    public static final class anim {
        public static final int fade_in = 0x7f040000;
        public static final int fade_out = 0x7f040001;
        public static final int slide_in_down = 0x7f040002;
        public static final int slide_in_up = 0x7f040003;
        public static final int slide_out_down = 0x7f040004;
        public static final int slide_out_up = 0x7f040005;
    }
    public static final class string {
        public static final int Datum = 0x7f050001;
        public static final int Info = 0x7f050002;
        public static final int Neues = 0x7f050003;
        public static final int amount_choose_high = 0x7f050004;
        public static final int amount_choose_low = 0x7f050005;
        public static final int amount_choose_medium = 0x7f050006;
        public static final int amount_choose_very_high = 0x7f050007;
        public static final int amount_choose_very_low = 0x7f050008;
        public static final int api_token = 0x7f050009;
        public static final int api_url = 0x7f05000a;
        public static final int api_url_new_service = 0x7f05000b;
        public static final int api_url_v2_rest = 0x7f05000c;
        public static final int api_url_v2_service = 0x7f05000d;
        public static final int app_name = 0x7f05000e;
        public static final int appartement = 0x7f05000f;
        public static final int avg_week = 0x7f050010;
        public static final int button_title_save = 0x7f050011;
        public static final int button_txt_delete = 0x7f050012;
        public static final int button_txt_login = 0x7f050013;
        public static final int button_txt_login_validated = 0x7f050014;
        public static final int city = 0x7f050015;
        public static final int classname_fragment_pager_adapter = 0x7f050016;
        public static final int com_crashlytics_android_build_id = 0x7f050000;
        public static final int confirm_delete_question = 0x7f050017;
        public static final int consumption_in_neighbourhood = 0x7f050018;
        public static final int consumption_total = 0x7f050019;
        public static final int counter_entry_title_consumption = 0x7f05001a;
        public static final int counter_entry_title_meter = 0x7f05001b;
        public static final int counter_format_example = 0x7f05001c;
        public static final int counter_list_title = 0x7f05001d;
        public static final int country = 0x7f05001e;
        public static final int database_filname = 0x7f05001f;
        public static final int dateSliderTitle = 0x7f050020;
        public static final int date_and_time = 0x7f050021;
        public static final int disabled_graph_page_message = 0x7f050022;
        public static final int disabled_page_message = 0x7f050023;
        public static final int discover_more = 0x7f050024;
        public static final int efficiency = 0x7f050025;
        public static final int efficiency_description = 0x7f050026;
        public static final int efficiency_square_meter_base = 0x7f050027;
        public static final int efficiency_square_meter_expo = 0x7f050028;
        public static final int entry_label_ht = 0x7f050029;
        public static final int entry_label_nt = 0x7f05002a;
        public static final int error_input_invalid_title = 0x7f05002b;
        public static final int error_login = 0x7f05002c;
        public static final int error_neighbourhoodeffiziency_could_not_load = 0x7f05002d;
        public static final int first_feed_url = 0x7f05002e;
        public static final int ga_trackingId = 0x7f05002f;
        public static final int generic_cancel = 0x7f050030;
        public static final int generic_ok = 0x7f050031;
        public static final int generic_save = 0x7f050032;
        public static final int graph_consumption = 0x7f050033;
        public static final int heater_type_central_heating = 0x7f050034;
        public static final int heater_type_elec = 0x7f050035;
        public static final int heater_type_fernwaerme = 0x7f050036;
        public static final int heater_type_gas = 0x7f050037;
        public static final int heater_type_gas_solar = 0x7f050038;
        public static final int heater_type_heatpump = 0x7f050039;
        public static final int heater_type_heatpumpground = 0x7f05003a;
        public static final int heater_type_heatpumpseparatemeter = 0x7f05003b;
        public static final int heater_type_oil = 0x7f05003c;
        public static final int heater_type_oil_solar = 0x7f05003d;
        public static final int heater_type_others = 0x7f05003e;
        public static final int heater_type_part_elec = 0x7f05003f;
        public static final int heater_type_separatemeter = 0x7f050040;
        public static final int heater_type_solar = 0x7f050041;
        public static final int heater_type_wood_pellets = 0x7f050042;
        public static final int heater_type_woodblocks = 0x7f050043;
        public static final int high_efficiency = 0x7f050044;
        public static final int house = 0x7f050045;
        public static final int kWh = 0x7f050046;
        public static final int kw_per_week = 0x7f050047;
        public static final int label_reading_ht = 0x7f050048;
        public static final int label_reading_nt = 0x7f050049;
        public static final int label_reading_single = 0x7f05004a;
        public static final int living_space = 0x7f05004b;
        public static final int living_type = 0x7f05004c;
        public static final int login_description = 0x7f05004d;
        public static final int logout = 0x7f05004e;
        public static final int low_efficiency = 0x7f05004f;
        public static final int machine_count = 0x7f050050;
        public static final int main_meter_label = 0x7f050051;
        public static final int measurement_time_label = 0x7f050052;
        public static final int menu_item_consumption = 0x7f050053;
        public static final int menu_item_efficiency = 0x7f050054;
        public static final int menu_item_meter = 0x7f050055;
        public static final int menu_item_neighbours = 0x7f050056;
        public static final int menu_item_news = 0x7f050057;
        public static final int menu_item_reminder = 0x7f050058;
        public static final int menu_title_one = 0x7f050059;
        public static final int menu_title_two = 0x7f05005a;
        public static final int message_no_accurate_values = 0x7f05005b;
        public static final int neighbors_default_country = 0x7f05005c;
        public static final int neighbour_austria = 0x7f05005d;
        public static final int neighbour_france = 0x7f05005e;
        public static final int neighbour_germany = 0x7f05005f;
        public static final int neighbour_swiss = 0x7f050060;
        public static final int neighbourhood = 0x7f050061;
        public static final int news_icon_desc = 0x7f050062;
        public static final int news_no_entries = 0x7f050063;
        public static final int noListEntries = 0x7f050064;
        public static final int password = 0x7f050065;
        public static final int people_count = 0x7f050066;
        public static final int primary_heating = 0x7f050067;
        public static final int refresh_user_data = 0x7f050068;
        public static final int register_url = 0x7f050069;
        public static final int remind_enable_off = 0x7f05006a;
        public static final int remind_enable_on = 0x7f05006b;
        public static final int reminder = 0x7f05006c;
        public static final int reminder_choose_day_title = 0x7f05006d;
        public static final int reminder_description = 0x7f05006e;
        public static final int reminder_popup = 0x7f05006f;
        public static final int second_feed_title = 0x7f050070;
        public static final int second_feed_url = 0x7f050071;
        public static final int status_entry_saved = 0x7f050072;
        public static final int status_error_deletewhilesync = 0x7f050073;
        public static final int status_error_efficiency = 0x7f050074;
        public static final int status_error_emptyloworhightextfield = 0x7f050075;
        public static final int status_error_rss = 0x7f050076;
        public static final int status_error_sync = 0x7f050077;
        public static final int status_overlay_efficiency_not_supported = 0x7f050078;
        public static final int street = 0x7f050079;
        public static final int street_nr = 0x7f05007a;
        public static final int sync = 0x7f05007b;
        public static final int title_neighbours = 0x7f05007c;
        public static final int url_request_lang = 0x7f05007d;
        public static final int username = 0x7f05007e;
        public static final int warm_water = 0x7f05007f;
        public static final int your_consumption = 0x7f050080;
        public static final int your_household = 0x7f050081;
        public static final int your_location = 0x7f050082;
        public static final int zipcode = 0x7f050083;
    }
    public static final class array {
        public static final int countries = 0x7f060000;
    }
}
