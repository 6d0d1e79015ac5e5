package com.telrolia.service;

/** Resource ids used by the service layer. **/
public final class R
{
	public static final class bool
	{
		public static final int saving_tips_enabled = 2131165186;
		public static final int saving_tips_show_status_new_tips = 2131165187;
	}
	public static final class drawable
	{
		public static final int app_icon = 2130837504;
	}
	public static final class string
	{
		public static final int first_feed_url = 2131034158;
		public static final int second_feed_url = 2131034225;
		public static final int second_feed_title = 2131034224;
		public static final int api_url = 2131034122;
		public static final int api_url_new_service = 2131034123;
		public static final int api_url_v2_service = 2131034125;
		public static final int api_url_v2_rest = 2131034124;
		public static final int api_token = 2131034121;
		public static final int database_filname = 2131034143;
		public static final int classname_fragment_pager_adapter = 2131034134;
		public static final int heater_type_elec  = 2131034165;
		public static final int heater_type_central_heating = 2131034164;
		public static final int heater_type_gas  = 2131034167;
		public static final int heater_type_oil  = 2131034172;
		public static final int heater_type_fernwaerme  = 2131034166;
		public static final int heater_type_solar  = 2131034177;
		public static final int heater_type_gas_solar  = 2131034168;
		public static final int heater_type_oil_solar  = 2131034173;
		public static final int heater_type_part_elec  = 2131034175;
		public static final int heater_type_heatpump = 2131034169;
		public static final int heater_type_heatpumpseparatemeter = 2131034171;
		public static final int heater_type_heatpumpground = 2131034170;
		public static final int heater_type_woodblocks  = 2131034179;
		public static final int heater_type_wood_pellets  = 2131034178;
		public static final int heater_type_separatemeter = 2131034176;
		public static final int heater_type_others = 2131034174;
		public static final int amount_choose_very_low = 2131034120;
		public static final int amount_choose_low = 2131034117;
		public static final int amount_choose_medium = 2131034118;
		public static final int amount_choose_high = 2131034116;
		public static final int amount_choose_very_high = 2131034119;
		public static final int app_name = 2131034126;
		public static final int logout = 2131034190;
		public static final int error_login = 2131034156;
		public static final int error_input_invalid_title = 2131034155;
		public static final int error_neighbourhoodeffiziency_could_not_load = 2131034157;
		public static final int status_error_sync = 2131034231;
		public static final int status_error_rss = 2131034230;
		public static final int status_error_deletewhilesync = 2131034227;
		public static final int status_error_efficiency = 2131034228;
		public static final int status_error_emptyloworhightextfield = 2131034229;
		
		public static final int reminder = 2131034220;
		public static final int reminder_popup = 2131034223;
	}
}
