package com.example.watblast_pro;

public final class R {

	private R() {
	}

	public static final class animator {
		public static int watblast_splash_scale = 0x7f020006;

		private animator() {
		}
	}

	public static final class color {
		public static int watblast_launch_blue = 0x7f04000a;

		private color() {
		}
	}

	public static final class drawable {
		public static int launch_background = 0x7f060006;
		public static int watblast_icon_background = 0x7f060014;
		public static int watblast_mark = 0x7f060015;
		public static int watblast_splash_animated = 0x7f060016;

		private drawable() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0a0000;
		public static int ic_launcher_round = 0x7f0a0001;

		private mipmap() {
		}
	}

	public static final class string {
		public static int accessibility_description = 0x7f0b0000;
		public static int accessibility_label = 0x7f0b0001;

		private string() {
		}
	}

	public static final class style {
		public static int LaunchTheme = 0x7f0c0000;
		public static int NormalTheme = 0x7f0c0001;

		private style() {
		}
	}

	public static final class xml {
		public static int apk_updater_paths = 0x7f0e0000;
		public static int data_extraction_rules = 0x7f0e0001;
		public static int group_share_paths = 0x7f0e0003;

		private xml() {
		}
	}
}
