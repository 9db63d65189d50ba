package com.example.lib_vtm;

public final class R {
	public static final class drawable {
		public static final int marker_default = 0x7f0200a5;
		public static final int marker_default_focused_base = 0x7f0200a6;
		public static final int pin = 0x7f020102;
	}
}
