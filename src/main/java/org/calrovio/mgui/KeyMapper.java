package org.calrovio.mgui;

// maps device specific key codes to internal key codes
public final class KeyMapper {
	
	public static int map(int key) {
		switch (key) {
		case -39:
		case -2:
			return -1001;
		case -38:
		case -1:
			return -1002;
		case -42:
		case -5:
			return -1003;
		case -11:
			return -1004;
		}
		return key;
	}
}
