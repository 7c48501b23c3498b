/*
 * Round-trip tests for the gateway time-event record. Every TimeEvent type is filled in, encoded
 * with getDataWithId, decoded into a new TimeEvent and compared field by field and byte by byte. A
 * record written by hand goes through ZdarzenieCzasowe in the same way. The list payload parser
 * getAllEvents of both classes is also checked on two entries and on an empty payload.
 */
package pl.bralefen.extafreeplus.model.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;

/** The gateway record of a time event, shared by TimeEvent and ZdarzenieCzasowe. */
public class TimeEventCodecTest {

    @Test
    public void everyKindOfEventSurvivesTheRecord() {
        for (TimeEvent.Type type : TimeEvent.Type.values()) {
            // NONE has no record of its own and is skipped.
            if (type == TimeEvent.Type.NONE) continue;
            // Twenty-four zero bytes serve as the starting record that the setters fill in.
            TimeEvent e = new TimeEvent(new byte[24], null, null);
            e.setEventId(7);
            e.setActive(true);
            e.setRunFromClock(true);
            e.setEventType(type.getCode());
            e.setHour(23);
            e.setMinute(59);
            // Dates are set only for types that use them; for the others, both sides must keep the
            // same defaults.
            if (type == TimeEvent.Type.ONE || type == TimeEvent.Type.PERIOD) {
                e.setDay(5);
                e.setMonth(3);
                e.setYear(2026);
            }
            if (type == TimeEvent.Type.PERIOD) {
                e.setDay2(31);
                e.setMonth2(12);
                e.setYear2(2027);
            }
            if (type == TimeEvent.Type.WEEK) e.setDaysOfWeek(Arrays.asList(1, 5, 7));
            if (type == TimeEvent.Type.MONTH) e.setDaysOfMonth(Arrays.asList(1, 15, 31));
            if (type == TimeEvent.Type.MONTH_RANGE) {
                e.setDayOfMonth(3);
                e.setDayOfMonth2(20);
            }
            // Button arguments are the key bytes, name, time 300 and duration 5, all checked after
            // decoding.
            e.getSequence().getListOfButtons().add(new Button(new byte[] {1, 2, 3, 4, 5, 6}, "lamp", 300, 5));

            // The record is decoded with this name list, and the decoded button's name is checked
            // against it.
            TimeEvent d = new TimeEvent(e.getDataWithId(), Arrays.asList("lamp"), null);

            assertEquals(type, d.getEventType());
            assertEquals(7, d.getEventId());
            assertTrue(d.isActive() && d.isRunFromClock() && !d.isRunFromButtons());
            assertEquals(23, d.getHour());
            assertEquals(59, d.getMinute());
            assertEquals(e.getDay() + "." + e.getMonth() + "." + e.getYear(), d.getDay() + "." + d.getMonth() + "." + d.getYear());
            assertEquals(e.getDay2() + "." + e.getMonth2() + "." + e.getYear2(), d.getDay2() + "." + d.getMonth2() + "." + d.getYear2());
            assertEquals(e.getDaysOfWeek(), d.getDaysOfWeek());
            assertEquals(e.getDaysOfMonth(), d.getDaysOfMonth());
            assertEquals(e.getDayOfMonth() + "-" + e.getDayOfMonth2(), d.getDayOfMonth() + "-" + d.getDayOfMonth2());
            Button b = d.getSequence().getListOfButtons().get(0);
            assertEquals("lamp", b.getName());
            assertEquals(300, b.getTime());
            assertEquals(5, b.getTimeOfDuration());
            // Equal bytes show that nothing is lost or reordered between encode and decode.
            assertArrayEquals(e.getDataWithId(), d.getDataWithId());
        }
    }

    /** A record written by hand, read through the old model and written back unchanged. */
    @Test
    public void zdarzenieCzasoweReadsAndWritesTheSameRecord() {
        byte[] record = {
                9, 0x07, 2, 6, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0x51, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 0x11, 0x22, 0x33, 0x01, 0x44, 0x55, (byte) 0xE7, 0x03, 0x02, 0x00,
                1, 0x11, 0x22, 0x33, 0x05, 0, 0 };
        // The first list supplies the scene button names and the second the trigger button names.
        ZdarzenieCzasowe z = new ZdarzenieCzasowe(record, Arrays.asList("micro"), Arrays.asList("wall"));

        assertEquals(9, z.getIdZdarzenia());
        assertEquals(ZdarzenieCzasowe.Type.WEEK, z.getType());
        assertTrue(z.isActive() && z.isRunFromClock() && z.isRunFromButtons());
        assertEquals("drawable/pictogram_czasowe", z.getIcon());
        assertEquals(Arrays.asList(1, 5, 7), z.getDaysOfWeek());
        assertEquals(0, z.getYear());
        Przycisk scene = z.getScena().getListOfButtons().get(0);
        assertEquals("micro", scene.getName());
        assertEquals(999, scene.getTime());
        assertEquals(2, scene.getTimeOfDuration());
        assertEquals("wall", z.getButtons().get(0).getName());
        // Writing the record back must give every byte unchanged, including the zero padding.
        assertArrayEquals(record, z.getDataWithId());
    }

    @Test
    public void allEventsListGivesIdNameAndIcon() {
        byte[] name = "Łazienka".getBytes(Charset.forName("UTF-8"));
        // Each entry is id, flag byte, name length and name bytes. The length counts UTF-8 bytes,
        // so "Łazienka" has 8 characters but 9 bytes, and the payload is 3 + 3 + 3 + 9 = 18 bytes.
        byte[] payload = new byte[3 + 3 + 3 + name.length];
        payload[0] = 1; payload[1] = 0x03; payload[2] = 3; payload[3] = 'N'; payload[4] = 'o'; payload[5] = 'c';
        payload[6] = 2; payload[7] = 0x02; payload[8] = (byte) name.length;
        System.arraycopy(name, 0, payload, 9, name.length);

        TimeEvent second = TimeEvent.getAllEvents(payload).get(1);
        assertEquals(2, second.getEventId());
        assertEquals("Łazienka", second.getName());
        // Entry 2 has flag 0x02 and gets the inactive icon, while entry 1 has 0x03 and gets the
        // active one.
        assertEquals("drawable/pictogram_czasowe_nieaktywne", second.getIcon());
        ZdarzenieCzasowe first = ZdarzenieCzasowe.getAllEvents(payload).get(0);
        assertEquals(1 + "Noc" + "drawable/pictogram_czasowe", first.getIdZdarzenia() + first.getName() + first.getIcon());
        // An empty payload gives an empty list, not an error.
        assertTrue(TimeEvent.getAllEvents(new byte[0]).isEmpty());
    }
}
