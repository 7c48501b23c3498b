/*
 * Holds one time event's schedule and its two button lists, and converts the event to and from the
 * gateway's byte record. The record constructor reads fixed offsets, then two counted lists, then
 * an optional trailing name. getDataWithId writes the same layout back, so the two must change
 * together. Button names never travel in the record: callers pass them in as lists and read them
 * out through getSequence and getButtonSequence. getAllEvents parses the shorter list payload into
 * events that carry only an id, a name and the active flag.
 */
package pl.bralefen.extafreeplus.model.base;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Zdarzenie czasowe bramki: harmonogram, scena mikrowyświetlacza i przyciski wyzwalające.
 * Not stored in the XML base; it comes from the gateway and goes back to it. The byte record read
 * by the constructor and written by getDataWithId is the one codec of time events; ZdarzenieCzasowe
 * uses it too. Record (single bytes unsigned):
 * [0] id, [1] flags (bit0 active, bit1 runFromClock, bit2 runFromButtons), [2] type code,
 * [3] hour, [4] minute, [5] day, [6] month, [7] year-2000, [8] day2, [9] month2, [10] year2-2000,
 * [11] dayOfMonth, [12] dayOfMonth2, [13] days of week (bit0 = Monday .. bit6 = Sunday),
 * [14..21] days of month ascending, 0 = empty, [22] n, then n x (6-byte key, 2-byte delay and
 * 2-byte press time in tenths, little-endian), then m, then m x 6-byte trigger keys. The gateway's
 * GET_EVENT reply adds the event's name ([length][name, UTF-8]); getDataWithId does not write it.
 */
public class TimeEvent extends MenuElement {

	/** Kody 1..5 odpowiadają kolejnym pozycjom R.array.zdarzeniaCzasowe; NONE = bez zegara. */
	public enum Type {
		NONE(0), ONE(1), WEEK(2), MONTH(3), MONTH_RANGE(4), PERIOD(5);

		private final int code;

		Type(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Number of day-of-month slots, bytes 14..21; any days beyond the eighth are not written.
	 */
	private static final int DAYS_OF_MONTH_SLOTS = 8;
	/**
	 * Length of a button key in both lists.
	 */
	private static final int KEY_LENGTH = 6;

	/**
	 * Written as one byte and read back unsigned, so values run from 0 to 255.
	 */
	private int eventId;
	private boolean active;
	private boolean runFromClock;
	private boolean runFromButtons;
	/**
	 * Stays NONE until it is set or read from a record.
	 */
	private Type eventType = Type.NONE;
	private int hour, minute;
	/**
	 * Years are full years; 0 means the date is not set (see decodeYear).
	 */
	private int day, month, year;
	private int day2, month2, year2;
	private int dayOfMonth, dayOfMonth2;
	/**
	 * Values 1..7 with Monday first, stored as bits 0..6 of byte 13.
	 */
	private List<Integer> daysOfWeek = new ArrayList<Integer>();
	/**
	 * Values are kept in record order; 0 marks an empty slot, so it is never added.
	 */
	private List<Integer> daysOfMonth = new ArrayList<Integer>();
	/** Callers edit both button lists in place, so the same objects are kept for the event's life. */
	private final Sequence sequence = new Sequence(0, "", "", MenuElement.Type.SEQUENCE, new ArrayList<Button>());
	private final Sequence buttonSequence = new Sequence(0, "", "", MenuElement.Type.SEQUENCE, new ArrayList<Button>());

	/**
	 * Package-private: used by getAllEvents, by ZdarzenieCzasowe and, through this(), by the
	 * record constructor. The icon passed here is empty, and setActive then replaces it.
	 */
	TimeEvent(int eventId, String name, boolean active) {
		super(0, name, "", MenuElement.Type.TIME_EVENT);
		this.eventId = eventId;
		setActive(active);
	}

	/**
	 * Reads a record (see the class comment). The names are not in the record: the scene buttons
	 * take sceneNames and the trigger buttons buttonNames, in order; a missing name gives "".
	 */
	public TimeEvent(byte[] data, List<String> sceneNames, List<String> buttonNames) {
		// The short constructor sets the id and the active flag and picks the icon; the name stays
		// "" unless a trailing name is found below.
		this(data[0] & 0xff, "", (data[1] & 1) != 0);
		runFromClock = (data[1] & 2) != 0;
		runFromButtons = (data[1] & 4) != 0;
		// An unknown type code becomes NONE.
		setEventType(data[2] & 0xff);
		hour = data[3] & 0xff;
		minute = data[4] & 0xff;
		day = data[5] & 0xff;
		month = data[6] & 0xff;
		// The year depends on the month: month 0 with year byte 0 reads as 0, not 2000.
		year = decodeYear(data[7], month);
		day2 = data[8] & 0xff;
		month2 = data[9] & 0xff;
		year2 = decodeYear(data[10], month2);
		dayOfMonth = data[11] & 0xff;
		dayOfMonth2 = data[12] & 0xff;
		// Bit i maps to day i+1: a byte of 0x05 gives Monday (1) and Wednesday (3).
		for (int i = 0; i < 7; i++) {
			if ((data[13] & (1 << i)) != 0) daysOfWeek.add(i + 1);
		}
		// Zero bytes are skipped wherever they sit; non-zero days keep their slot order.
		for (int i = 14; i < 14 + DAYS_OF_MONTH_SLOTS; i++) {
			if (data[i] != 0) daysOfMonth.add(data[i] & 0xff);
		}
		// The fixed header ends at 22; from here on, offsets depend on n and m.
		int pos = 22;
		int n = data[pos++] & 0xff;
		// Each scene entry takes 10 bytes: 6 for the key, 2 for the delay and 2 for the press
		// time. Delay bytes 0x19 0x00 give 25 tenths, that is 2.5 s.
		for (int i = 0; i < n; i++, pos += KEY_LENGTH + 4) {
			byte[] key = Arrays.copyOfRange(data, pos, pos + KEY_LENGTH);
			int time = (data[pos + 6] & 0xff) | (data[pos + 7] & 0xff) << 8;
			int timeOfDuration = (data[pos + 8] & 0xff) | (data[pos + 9] & 0xff) << 8;
			sequence.getListOfButtons().add(new Button(key, nameAt(sceneNames, i), time, timeOfDuration));
		}
		int m = data[pos++] & 0xff;
		for (int i = 0; i < m; i++, pos += KEY_LENGTH) {
			byte[] key = Arrays.copyOfRange(data, pos, pos + KEY_LENGTH);
			// Trigger buttons get delay and press time 1, which getDataWithId does not write back.
			buttonSequence.getListOfButtons().add(new Button(key, nameAt(buttonNames, i), 1, 1));
		}
		// Bytes past the trigger keys come only in GET_EVENT replies, as [length][UTF-8 name]; a
		// record from getDataWithId ends exactly at pos, so its name stays "".
		if (pos < data.length)
			setName(new String(data, pos + 1, data[pos] & 0xff, Charset.forName("UTF-8")));
	}

	/** Zapisuje zdarzenie w formacie rekordu bramki (patrz opis klasy). */
	public byte[] getDataWithId() {
		// These are the live lists, so the record includes edits made through getSequence and
		// getButtonSequence.
		List<Button> scene = sequence.getListOfButtons();
		List<Button> triggers = buttonSequence.getListOfButtons();
		// 22 header bytes plus the n and m count bytes make 24. With 2 scene buttons and 1
		// trigger: 24 + 20 + 6 = 50 bytes.
		byte[] data = new byte[24 + scene.size() * (KEY_LENGTH + 4) + triggers.size() * KEY_LENGTH];
		data[0] = (byte) eventId;
		data[1] = (byte) ((active ? 1 : 0) | (runFromClock ? 2 : 0) | (runFromButtons ? 4 : 0));
		data[2] = (byte) eventType.getCode();
		data[3] = (byte) hour;
		data[4] = (byte) minute;
		data[5] = (byte) day;
		data[6] = (byte) month;
		// Mirrors decodeYear: an unset year of 0 is written as byte 0.
		data[7] = (byte) (year == 0 ? 0 : year - 2000);
		data[8] = (byte) day2;
		data[9] = (byte) month2;
		data[10] = (byte) (year2 == 0 ? 0 : year2 - 2000);
		data[11] = (byte) dayOfMonth;
		data[12] = (byte) dayOfMonth2;
		// Day d sets bit d-1, so Sunday (7) sets bit 6.
		for (int d : daysOfWeek) {
			data[13] |= (byte) (1 << (d - 1));
		}
		// At most 8 days are written; unused slots stay 0, which the reader skips.
		for (int i = 0; i < daysOfMonth.size() && i < DAYS_OF_MONTH_SLOTS; i++) {
			// The (int) cast unboxes the Integer before it is narrowed to a byte.
			data[14 + i] = (byte) (int) daysOfMonth.get(i);
		}
		int pos = 22;
		// Each count is a single byte, so a list round-trips only while it holds at most 255
		// buttons.
		data[pos++] = (byte) scene.size();
		for (Button b : scene) {
			// putKey copies at most 6 bytes; a shorter key leaves the rest of the slot at zero,
			// because a new array starts zeroed.
			putKey(data, pos, b.getPressData());
			// Low byte first, matching the little-endian decode in the constructor.
			data[pos + 6] = (byte) b.getTime();
			data[pos + 7] = (byte) (b.getTime() >> 8);
			data[pos + 8] = (byte) b.getTimeOfDuration();
			data[pos + 9] = (byte) (b.getTimeOfDuration() >> 8);
			pos += KEY_LENGTH + 4;
		}
		data[pos++] = (byte) triggers.size();
		for (Button b : triggers) {
			putKey(data, pos, b.getPressData());
			pos += KEY_LENGTH;
		}
		return data;
	}

	/**
	 * GET_ALL_EVENTS payload: entries [id][flags as in the record][name length][name, UTF-8]. Each
	 * event carries only id, name and active (and so its icon).
	 */
	public static List<TimeEvent> getAllEvents(byte[] data) {
		// Entries vary in length: a 3-byte head, then the name. Bytes 05 01 03 'a' 'b' 'c' give id
		// 5, active, name "abc", and pos moves on by 6.
		List<TimeEvent> list = new ArrayList<TimeEvent>();
		int pos = 0;
		// Stops when fewer than 3 bytes remain, so a partial head at the end is ignored.
		while (pos + 3 <= data.length) {
			int length = data[pos + 2] & 0xff;
			String name = new String(data, pos + 3, length, Charset.forName("UTF-8"));
			list.add(new TimeEvent(data[pos] & 0xff, name, (data[pos + 1] & 1) != 0));
			pos += 3 + length;
		}
		return list;
	}

	/** Rok 0 przy miesiącu 0 to data nieustawiona; inaczej bajt to rok - 2000. */
	private static int decodeYear(byte b, int month) {
		// Only the pair byte 0 and month 0 means unset; byte 0 with month 5 reads as 2000.
		return b == 0 && month == 0 ? 0 : (b & 0xff) + 2000;
	}

	private static String nameAt(List<String> names, int i) {
		// A null list, a list that is too short or a null entry all give "", so name lists may be
		// shorter than the button lists.
		return names != null && i < names.size() && names.get(i) != null ? names.get(i) : "";
	}

	/** Keys are 6 bytes; a shorter code (4 bytes) is padded with zeros. */
	private static void putKey(byte[] data, int pos, byte[] key) {
		System.arraycopy(key, 0, data, pos, Math.min(key.length, KEY_LENGTH));
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public boolean isActive() {
		return active;
	}

	/** The list icon follows the flag. */
	public void setActive(boolean active) {
		this.active = active;
		setIcon(active ? "drawable/pictogram_czasowe" : "drawable/pictogram_czasowe_nieaktywne");
	}

	public boolean isRunFromClock() {
		return runFromClock;
	}

	public void setRunFromClock(boolean runFromClock) {
		this.runFromClock = runFromClock;
	}

	public boolean isRunFromButtons() {
		return runFromButtons;
	}

	public void setRunFromButtons(boolean runFromButtons) {
		this.runFromButtons = runFromButtons;
	}

	public Type getEventType() {
		return eventType;
	}

	public void setEventType(Type eventType) {
		this.eventType = eventType;
	}

	/** Ustawia typ z kodu (pozycja z EventTypeDialog); nieznany kod daje NONE. */
	public void setEventType(int code) {
		// Reset first, so a code with no match leaves NONE rather than the previous type.
		eventType = Type.NONE;
		for (Type t : Type.values()) {
			if (t.getCode() == code) eventType = t;
		}
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	/** Pełny rok, np. 2026 (0 = nieustawiony). */
	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getDay2() {
		return day2;
	}

	public void setDay2(int day2) {
		this.day2 = day2;
	}

	public int getMonth2() {
		return month2;
	}

	public void setMonth2(int month2) {
		this.month2 = month2;
	}

	public int getYear2() {
		return year2;
	}

	public void setYear2(int year2) {
		this.year2 = year2;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public int getDayOfMonth2() {
		return dayOfMonth2;
	}

	public void setDayOfMonth2(int dayOfMonth2) {
		this.dayOfMonth2 = dayOfMonth2;
	}

	/** Dni tygodnia 1 (poniedziałek) .. 7 (niedziela). */
	public List<Integer> getDaysOfWeek() {
		return daysOfWeek;
	}

	public void setDaysOfWeek(List<Integer> daysOfWeek) {
		// Replaces the list object itself, so later changes to the passed list show up in
		// getDataWithId.
		this.daysOfWeek = daysOfWeek;
	}

	/** Dni miesiąca 1..31, co najwyżej 8. */
	public List<Integer> getDaysOfMonth() {
		return daysOfMonth;
	}

	public void setDaysOfMonth(List<Integer> daysOfMonth) {
		this.daysOfMonth = daysOfMonth;
	}

	/** Scena mikrowyświetlacza; its name (the screen title) follows the event's name. */
	public Sequence getSequence() {
		// Set on every call, so a rename shows the next time the sequence is fetched; the record
		// itself carries no scene name.
		sequence.setName(getName());
		return sequence;
	}

	/** Fizyczne przyciski uruchamiające zdarzenie. */
	public Sequence getButtonSequence() {
		return buttonSequence;
	}

	@Override
	public String toString() {
		return "TimeEvent [eventId=" + eventId + ", active=" + active + ", runFromClock=" + runFromClock
				+ ", runFromButtons=" + runFromButtons + ", eventType=" + eventType + ", time=" + hour + ":" + minute
				+ ", date=" + day + "." + month + "." + year + ", date2=" + day2 + "." + month2 + "." + year2
				+ ", dayOfMonth=" + dayOfMonth + "-" + dayOfMonth2 + ", daysOfWeek=" + daysOfWeek
				+ ", daysOfMonth=" + daysOfMonth + ", sequence=" + sequence + ", buttonSequence=" + buttonSequence
				+ ", " + super.toString() + "]";
	}
}
