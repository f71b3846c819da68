package com.ralnelio;

public final class R {
	public static final class drawable {
		public static final int formkit_item_background=2130837652;
		public static final int ic_launcher=2130837671;
	}
	
	public static final class color {
		public static final int formkit_item_default=2131296277;
		public static final int formkit_item_focused=2131296278;
		public static final int formkit_item_pressed=2131296279;
	}
	
	public static final class anim {
		public static final int footerdown=2130968576;
		public static final int footerup=2130968577;
		public static final int headerdown=2130968578;
		public static final int headerup=2130968579;
	}

	public static final class id {
		public static final int pagerAdapter=2131361814;
		public static final int formkit_display = 2131361969;
		public static final int formkit_prefix = 2131362195;
		public static final int formkit_title = 2131361968;
		public static final int formkit_topPadding = 2131361967;
		public static final int formkit_bottomPadding = 2131361970;
		public static final int formkit_edit=2131362196;
		public static final int formkit_suffix = 2131362197;
		public static final int formkit_dialog_radiogroup = 2131362166;
		public static final int formkit_edit_base = 2131362194;
		
	}
	
	public static final class layout {
		public static final int display_cell_horizontal = 2130903083;
		public static final int text_field_horizontal = 2130903122;
		public static final int text_field_vertical = 2130903123;
		public static final int menu_dialog_view = 2130903110;
		
	}
	
	public static final class string {
		public static final int app_name=2131165197;
		public static final int hello=2131165282;
	}
}
