/*
 * Adapts a TimeEvent to the older Menu row model so that menu screens can list and edit it. The
 * schedule getters and setters forward to the held TimeEvent. Buttons are kept as Przycisk objects
 * in scena and buttons and are turned into Button lists only inside getDataWithId, so edits to the
 * Przycisk lists reach the gateway record only through that call. The type enum is mapped to
 * TimeEvent.Type by constant name.
 */
package pl.bralefen.extafreeplus.model.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Zdarzenie czasowe w starym modelu menu (Scena i Przycisk zamiast Sequence i Button). The schedule
 * and the gateway record live in a TimeEvent; this class converts the buttons and delegates, so both
 * models share one codec.
 */
public class ZdarzenieCzasowe extends Menu {

    /** Te same kody co TimeEvent.Type. */
    public enum Type {
        /**
         * getType maps by constant name, so these names must match TimeEvent.Type exactly.
         */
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
     * Holds every schedule field; the getters and setters below only forward to it.
     */
    private final TimeEvent event;
    /** Scena mikrowyświetlacza; callers add its buttons in place. */
    private Scena scena;
    /** Fizyczne przyciski uruchamiające; a live list, edited in place by the screens. */
    private final List<Przycisk> buttons = new ArrayList<Przycisk>();

    /**
     * A new event, not yet on the gateway. Its scene gets parent -2, a menu no screen lists, so the
     * scene row stays out of the menus.
     */
    public ZdarzenieCzasowe(String name, int parentId, String icon) {
        super(parentId, name, icon, "CzasoweActivity", "", "", -1);
        // Event id 0 is what ConnectionThread.updateZdarzenieCzasowe takes as not yet created. The
        // event starts inactive, while this row keeps the icon passed in until setActive is
        // called.
        event = new TimeEvent(0, name, false);
        scena = new Scena(name, -2, "", new ArrayList<Przycisk>());
    }

    /**
     * Copies every Menu field, including id and tableId. As in the menu rows built from the gateway
     * list, the row id is the event id.
     */
    public ZdarzenieCzasowe(Menu m) {
        super(m.getId(), m.getParentId(), m.getPosition(), m.getName(), m.getIcon(), m.getActivity(),
                m.getActivityDesc(), m.getTable(), m.getTableId());
        // The event id is taken from the row id; the event is inactive until set.
        event = new TimeEvent(m.getId(), m.getName(), false);
        scena = new Scena(m.getName(), -2, "", new ArrayList<Przycisk>());
    }

    /** Reads a gateway record; see TimeEvent(byte[], List, List). */
    public ZdarzenieCzasowe(byte[] data, List<String> sceneNames, List<String> buttonNames) {
        // Parses the record first, then the private constructor converts the buttons.
        this(new TimeEvent(data, sceneNames, buttonNames));
    }

    private ZdarzenieCzasowe(TimeEvent e) {
        // Row id -1; the icon is the one TimeEvent picked from the record's active flag.
        super(-1, e.getName(), e.getIcon(), "CzasoweActivity", "", "", -1);
        event = e;
        // getSequence also copies the event name into the sequence; the converted buttons become
        // the scene's list.
        scena = new Scena(e.getName(), -2, "", toPrzyciski(e.getSequence().getListOfButtons()));
        // These are converted copies: editing them leaves the TimeEvent's Buttons untouched until
        // getDataWithId rebuilds them.
        buttons.addAll(toPrzyciski(e.getButtonSequence().getListOfButtons()));
    }

    /** See TimeEvent.getAllEvents(byte[]). */
    public static List<ZdarzenieCzasowe> getAllEvents(byte[] data) {
        List<ZdarzenieCzasowe> list = new ArrayList<ZdarzenieCzasowe>();
        for (TimeEvent e : TimeEvent.getAllEvents(data)) {
            list.add(new ZdarzenieCzasowe(e));
        }
        return list;
    }

    /** The gateway record of this event with the current buttons. */
    public byte[] getDataWithId() {
        // The TimeEvent's lists are rebuilt from scena and buttons on every call, so Buttons
        // edited directly in the TimeEvent are overwritten.
        fill(event.getSequence().getListOfButtons(), scena.getListOfButtons());
        fill(event.getButtonSequence().getListOfButtons(), buttons);
        return event.getDataWithId();
    }

    private static void fill(List<Button> dst, List<Przycisk> src) {
        // Cleared in place, because TimeEvent keeps its list objects for its whole life.
        dst.clear();
        for (Przycisk p : src) {
            // Each Button is built from the press data, the full name and both timings.
            dst.add(new Button(p.getPressData(), p.getAllName(), p.getTime(), p.getTimeOfDuration()));
        }
    }

    private static List<Przycisk> toPrzyciski(List<Button> src) {
        List<Przycisk> list = new ArrayList<Przycisk>();
        for (Button b : src) {
            // The press time goes back as a decimal string, because Przycisk takes it as text: 5
            // tenths becomes "5".
            list.add(new Przycisk(-1, b.getAllName(), b.getPressData(), b.getReleaseData(), b.getTime(),
                    Integer.toString(b.getTimeOfDuration())));
        }
        return list;
    }

    public int getIdZdarzenia() {
        return event.getEventId();
    }

    public void setIdZdarzenia(int idZdarzenia) {
        event.setEventId(idZdarzenia);
    }

    public Scena getScena() {
        return scena;
    }

    public void setScena(Scena scena) {
        // Replacing the scene replaces the buttons that getDataWithId sends.
        this.scena = scena;
    }

    public List<Przycisk> getButtons() {
        return buttons;
    }

    public boolean isActive() {
        return event.isActive();
    }

    /** The list icon follows the flag, as for TimeEvent. */
    public void setActive(boolean active) {
        event.setActive(active);
        // The TimeEvent picks the icon, and it is copied to this row so the list shows it.
        setIcon(event.getIcon());
    }

    public boolean isRunFromClock() {
        return event.isRunFromClock();
    }

    public void setRunFromClock(boolean runFromClock) {
        event.setRunFromClock(runFromClock);
    }

    public boolean isRunFromButtons() {
        return event.isRunFromButtons();
    }

    public void setRunFromButtons(boolean runFromButtons) {
        event.setRunFromButtons(runFromButtons);
    }

    public Type getType() {
        // Maps by constant name: TimeEvent.Type.WEEK becomes Type.WEEK.
        return Type.valueOf(event.getEventType().name());
    }

    public void setType(Type type) {
        // Passes only the code; TimeEvent resolves it to its own enum, with NONE for no match.
        event.setEventType(type.getCode());
    }

    public void setType(int code) {
        event.setEventType(code);
    }

    public int getHour() {
        return event.getHour();
    }

    public void setHour(int hour) {
        event.setHour(hour);
    }

    public int getMinute() {
        return event.getMinute();
    }

    public void setMinute(int minute) {
        event.setMinute(minute);
    }

    public int getDay() {
        return event.getDay();
    }

    public void setDay(int day) {
        event.setDay(day);
    }

    public int getMonth() {
        return event.getMonth();
    }

    public void setMonth(int month) {
        event.setMonth(month);
    }

    public int getYear() {
        return event.getYear();
    }

    public void setYear(int year) {
        event.setYear(year);
    }

    public int getDay2() {
        return event.getDay2();
    }

    public void setDay2(int day2) {
        event.setDay2(day2);
    }

    public int getMonth2() {
        return event.getMonth2();
    }

    public void setMonth2(int month2) {
        event.setMonth2(month2);
    }

    public int getYear2() {
        return event.getYear2();
    }

    public void setYear2(int year2) {
        event.setYear2(year2);
    }

    public int getDayOfMonth() {
        return event.getDayOfMonth();
    }

    public void setDayOfMonth(int dayOfMonth) {
        event.setDayOfMonth(dayOfMonth);
    }

    public int getDayOfMonth2() {
        return event.getDayOfMonth2();
    }

    public void setDayOfMonth2(int dayOfMonth2) {
        event.setDayOfMonth2(dayOfMonth2);
    }

    public List<Integer> getDaysOfWeek() {
        return event.getDaysOfWeek();
    }

    public void setDaysOfWeek(List<Integer> daysOfWeek) {
        event.setDaysOfWeek(daysOfWeek);
    }

    public List<Integer> getDaysOfMonth() {
        return event.getDaysOfMonth();
    }

    public void setDaysOfMonth(List<Integer> daysOfMonth) {
        event.setDaysOfMonth(daysOfMonth);
    }

    @Override
    public String toString() {
        return "ZdarzenieCzasowe [scena=" + scena + ", buttons=" + buttons.size() + ", event=" + event + ", " + super.toString() + "]";
    }
}
