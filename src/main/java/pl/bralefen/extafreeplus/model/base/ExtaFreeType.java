/*
 * Maps each device model to its code byte, display name and icon, with NO (code 0) as the fallback
 * for unknown codes. Lookups by code go through getName and getType.
 */
package pl.bralefen.extafreeplus.model.base;

public enum ExtaFreeType {

	RNK02("RNK-02", (byte) 1, "drawable/nadajnik_rnk_02"), 
	RNK04("RNK-04", (byte) 2, "drawable/nadajnik_rnk_04"), 

	P256_8("P-256/8", (byte) 17, "drawable/nadajnik_p_256"), 
	P256_4("P-256/4", (byte) 18, "drawable/nadajnik_p_256"), 
	
	/**
	 * Codes are built from bit sums, for example (1<<4)+4 = 20 and (1<<4)+3 = 19, so P-257/2 has
	 * code 20 and P-257/4 has code 19.
	 */
	P257_2("P-257/2", (byte) ((1<<4)+4), "drawable/nadajnik_p_257_2"), 
	P257_4("P-257/4", (byte) ((1<<4)+3), "drawable/nadajnik_p_257_4"), 
	P260("P-260",     (byte) ((1<<4)+5), "drawable/nadajnik_p_260"), 
	
	RNM10("RNM-10", (byte) ((1 << 5) + 1), ""), 
	RXM01("RXM-01", (byte) ((1 << 5) + 2), ""), 

	RNP01("RNP-01", (byte) ((1 << 5) + (1 << 4) + 1), ""), 
	RNP02("RNP-02", (byte) ((1 << 5) + (1 << 4) + 2), ""), 
	
	RNL01("RNL-01", (byte) ((1 << 6) + 1), ""), 
	RCR01("RCR-01", (byte) ((1 << 6) + (1 << 1)), "drawable/pictogram_czujnik_ruchu_a"), 
	RTI01("RTI-01", (byte) ((1 << 6) + (1 << 1) + 1), ""), 
	RBE01("RBE-01", (byte) ((1 << 7) + (1 << 6)), ""),
	
	RCL01("RCL-01", (byte) ((1 << 6) + (1 << 5) + 1), "drawable/pictogram_czujnik_lux"), 
	RCT01("RCT-01", (byte) ((1 << 5) + (1 << 4) + 4), "drawable/pictogram_czujnik_temp"), 
	
	RCK01("RCK-01",      (byte) ((1 << 6) + (1 << 5) + (1 << 1)), "drawable/pictogram_czujnik_drzwi_o"),
	RND01("RND-01",      (byte) 3, "drawable/pictogram_czujnik_drzwi_o"),
	/**
	 * RND01 and RND01_ share the display name "RND-01" but have different codes and icons.
	 */
	RND01_("RND-01",      (byte) 4, "drawable/pictogram_czujnik_temp"),
	RCZ01("RCZ-01", (byte) ((1 << 6) + (1 << 2)), "drawable/pictogram_czujnik_drzwi_o"),
	NO("different", (byte) (0), "");

	private final String name;
	private final byte code;
	private final String icon;

	private ExtaFreeType(String name, byte code, String icon) {
		this.name = name;
		this.code = code;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	/**
	 * Java bytes are signed, so (byte)0xc0 is -64 and (byte)0xff is -1. The test is therefore
	 * false exactly for 0xC0 to 0xFF, which all map to RBE01. Other codes are matched by a scan
	 * that returns the first hit, and an unmatched code such as 0x7F returns "different".
	 */
	static public String getName(byte code) {
		if (code < (byte) 0xc0 || code > (byte) 0xff) {
			for (ExtaFreeType e : ExtaFreeType.values()) {
				if (e.getCode() == code) {
					return e.getName();
				}
			}
		} else {
			return RBE01.getName();
		}

		return NO.getName();
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * Applies the same range rule and scan as getName, but returns the constant itself, so callers
	 * can compare it with ==.
	 */
	public static ExtaFreeType getType(byte code) {

		if (code < (byte) 0xc0 || code > (byte) 0xff) {
			for (ExtaFreeType e : ExtaFreeType.values()) {
				if (e.getCode() == code) {
					return e;
				}
			}
		} else {
			return RBE01;
		}
		return NO;
	}

	public byte getCode() {
		return code;
	}
}
