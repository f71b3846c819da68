/*
 * Stand-in for the weather station, a Bluetooth LE device that cannot be had here. It lives in
 * Robolectric's Bluetooth shadows: it advertises through the adapter's scan callbacks and answers
 * on the GATT link that the app opens to it. Everything it says comes from its own state — its
 * password, its clock, the sensors it holds, their readings and their hourly history — in the
 * station's protocol: advertisements "S-Power" with manufacturer data [company id][address][frame],
 * service fff0 with fff1 (commands) / fff2 (their replies) and fff3 (commands) / fff4 (their replies
 * and history downloads).
 */
package station;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class WeatherStation {
    public static final int CONSOLE = 14;
    static final UUID SERVICE = uuid("fff0");
    static final UUID COMMAND = uuid("fff1");
    static final UUID COMMAND_REPLY = uuid("fff2");
    static final UUID DATA_COMMAND = uuid("fff3");
    static final UUID DATA_REPLY = uuid("fff4");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String DEFAULT_PASSWORD = "000000";
    static final long ADVERTISING_INTERVAL = 1000;
    static final long FRAME_INTERVAL = 40;

    /** What one sensor measures now; the console also has weather and pressure, channel 0 wind and rain. */
    public static class Reading {
        public float temperature = 21.5f, temperatureMax = 24.0f, temperatureMin = 18.0f;
        public int humidity = 50, humidityMax = 60, humidityMin = 40;
        public int weather = 1, pressure = 1013;
        public int windDirection = 4;
        public float wind = 3.4f, windMax = 8.7f, gust = 5.2f, gustMax = 12.0f;
        public float rainHour = 1.2f, rainDay = 2.5f, rainWeek = 10.4f, rainMonth = 55.0f, rainYear = 321.7f;
    }

    /** One stored hour: temperature, humidity, pressure, wind and rainfall of that hour. */
    public static class Hour {
        public final float temperature, pressure, wind, rain;
        public final int humidity;

        public Hour(float temperature, int humidity, float pressure, float wind, float rain) {
            this.temperature = temperature;
            this.humidity = humidity;
            this.pressure = pressure;
            this.wind = wind;
            this.rain = rain;
        }
    }

    private final String address;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Reading> readings = new LinkedHashMap<Integer, Reading>();
    private final Map<Integer, Boolean> paired = new LinkedHashMap<Integer, Boolean>();
    private final Map<Integer, TreeMap<Long, Hour>> history = new LinkedHashMap<Integer, TreeMap<Long, Hour>>();
    private String password = DEFAULT_PASSWORD;
    private boolean acceptsGlobalPassword;
    private long clockOffset;
    private boolean advertising;
    private boolean silent;
    private boolean mute;
    private int rotation;
    private int stream;
    private BluetoothGatt link;
    private BluetoothGattCallback app;
    private final List<byte[]> commands = new ArrayList<byte[]>();

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    public WeatherStation(String address) {
        this.address = address;
        readings.put(CONSOLE, new Reading());
        paired.put(CONSOLE, true);
        history.put(CONSOLE, new TreeMap<Long, Hour>());
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt gatt) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        accept(gatt);
                    }
                });
            }
        });
    }

    public String getAddress() {
        return address;
    }

    // ---- the station's state ---------------------------------------------------------------

    /** A sensor on channel 0 to 3 comes within the console's reach; it is paired by the app's "add sensor". */
    public Reading holdSensor(int channel) {
        Reading reading = new Reading();
        readings.put(channel, reading);
        if (!paired.containsKey(channel)) paired.put(channel, false);
        history.put(channel, new TreeMap<Long, Hour>());
        return reading;
    }

    public Reading reading(int channel) {
        return readings.get(channel);
    }

    public boolean isPaired(int channel) {
        return Boolean.TRUE.equals(paired.get(channel));
    }

    public String getPassword() {
        return password;
    }

    /** The password another phone gave the station. */
    public void usePassword(String password) {
        this.password = password;
    }

    /** The reset a user does on the console for a forgotten password: the default password is taken once more. */
    public void pressPasswordReset() {
        acceptsGlobalPassword = true;
    }

    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Stores one hour of a sensor's history; hourStart is the hour's first millisecond. */
    public void recordHour(int channel, long hourStart, Hour hour) {
        history.get(channel).put(hourStart, hour);
    }

    /** Fills the hours up to the current one for the last days of every sensor, around its readings. */
    public void recordDays(int days) {
        long hourMs = 3600000L;
        long current = now() / hourMs * hourMs;
        for (Map.Entry<Integer, Reading> sensor : readings.entrySet()) {
            Reading r = sensor.getValue();
            for (long t = current - days * 24 * hourMs; t <= current; t += hourMs) {
                double phase = Math.sin(2 * Math.PI * (t % (24 * hourMs)) / (24 * hourMs));
                recordHour(sensor.getKey(), t, new Hour(Math.round((r.temperature + 3 * phase) * 10) / 10f,
                        (int) Math.round(r.humidity - 8 * phase), r.pressure + Math.round(2 * phase),
                        Math.round((r.wind + phase) * 10) / 10f, phase > 0.5 ? r.rainHour : 0f));
            }
        }
    }

    /** When silent, the station takes no connection, and hears commands but acknowledges none. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** When mute, the station acknowledges commands but answers none and streams nothing. */
    public void setMute(boolean mute) {
        this.mute = mute;
        stream++;
    }

    /** Every command written to the station, in order. */
    public List<byte[]> commands() {
        return commands;
    }

    // ---- advertising -----------------------------------------------------------------------

    public void startAdvertising() {
        if (!advertising) {
            advertising = true;
            handler.post(advertise);
        }
    }

    public void stopAdvertising() {
        advertising = false;
        handler.removeCallbacks(advertise);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!advertising) return;
            List<byte[]> frames = advertisementFrames();
            byte[] record = scanRecord(frames.get(rotation++ % frames.size()));
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isEnabled()) {
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
                    // Each advertisement reaches the scan callbacks with a fixed signal strength
                    // of -60, whereas the strength a phone reports for a real station changes with
                    // distance and surroundings.
                    callback.onLeScan(device, -60, record);
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    /** The frames the console cycles through: its own and those of its paired sensors. */
    List<byte[]> advertisementFrames() {
        List<byte[]> frames = new ArrayList<byte[]>();
        for (Map.Entry<Integer, Reading> sensor : readings.entrySet()) {
            int channel = sensor.getKey();
            if (!isPaired(channel)) continue;
            Reading r = sensor.getValue();
            frames.add(part0(channel, r));
            if (channel == CONSOLE) {
                byte[] p = pressure(r.pressure);
                frames.add(new byte[] {(byte) 0xA2, (byte) (r.weather << 4 | 1), p[0], p[1]});
            } else if (channel == 0) {
                int speed = wind(r.wind), speedMax = wind(r.windMax), gust = wind(r.gust), gustMax = wind(r.gustMax);
                byte[] rain = rain(r.rainHour);
                frames.add(new byte[] {(byte) 0xB2, (byte) (r.windDirection << 4 | 1), (byte) (speed >> 4),
                        (byte) ((speed & 0xF) << 4 | speedMax >> 8), (byte) speedMax, (byte) (gust >> 4),
                        (byte) ((gust & 0xF) << 4 | gustMax >> 8), (byte) gustMax, rain[0], rain[1], rain[2]});
                String digits = rainDigits(r.rainDay) + rainDigits(r.rainWeek) + rainDigits(r.rainMonth) + rainDigits(r.rainYear);
                byte[] b3 = new byte[11];
                b3[0] = (byte) 0xB3;
                for (int i = 0; i < 10; i++) b3[i + 1] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
                frames.add(b3);
            }
        }
        return frames;
    }

    private byte[] part0(int channel, Reading r) {
        byte[] t = temperature(r.temperature), tMax = temperature(r.temperatureMax), tMin = temperature(r.temperatureMin);
        int header = channel == CONSOLE ? 0xE0 : channel == 0 ? 0x01 : channel << 4 | 2;
        int signal = channel == CONSOLE ? 0 : 7;
        return new byte[] {(byte) header, t[0], t[1], tMax[0], tMax[1], tMin[0], tMin[1], 0,
                bcd(r.humidity), bcd(r.humidityMax), bcd(r.humidityMin), (byte) signal};
    }

    private byte[] scanRecord(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 1, 6}, 0, 3);
        out.write(3 + 6 + frame.length);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        for (String part : address.split(":")) out.write(Integer.parseInt(part, 16));
        out.write(frame, 0, frame.length);
        byte[] name = "S-Power".getBytes();
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    // ---- encodings -------------------------------------------------------------------------

    static byte bcd(int value) {
        return (byte) ((value / 10 % 10) << 4 | value % 10);
    }

    static byte[] fourDigits(int value) {
        return new byte[] {bcd(value / 100), bcd(value % 100)};
    }

    static byte[] temperature(float celsius) {
        return fourDigits(Math.round(celsius * 10) + 1000);
    }

    static byte[] pressure(float hPa) {
        return fourDigits(Math.round(hPa));
    }

    /** Three BCD digits: tens, units, tenths. */
    static int wind(float metresPerSecond) {
        int v = Math.round(metresPerSecond * 10);
        return (v / 100 % 10) << 8 | (v / 10 % 10) << 4 | v % 10;
    }

    static String rainDigits(float mm) {
        return String.format("%05d", Math.round(mm * 10));
    }

    /** Five decimal digits of tenths of a millimetre, as the first five nibbles of three bytes. */
    static byte[] rain(float mm) {
        String digits = rainDigits(mm) + "F";
        return new byte[] {(byte) Integer.parseInt(digits.substring(0, 2), 16),
                (byte) Integer.parseInt(digits.substring(2, 4), 16), (byte) Integer.parseInt(digits.substring(4, 6), 16)};
    }

    static int fromBcd(byte b) {
        return (b >> 4 & 0xF) * 10 + (b & 0xF);
    }

    private byte[] date(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return new byte[] {bcd(c.get(Calendar.YEAR) % 100), bcd(c.get(Calendar.MONTH) + 1), bcd(c.get(Calendar.DAY_OF_MONTH)),
                bcd(c.get(Calendar.HOUR_OF_DAY))};
    }

    // ---- the GATT link ---------------------------------------------------------------------

    private void accept(BluetoothGatt gatt) {
        if (silent) return;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID id : new UUID[] {COMMAND, COMMAND_REPLY, DATA_COMMAND, DATA_REPLY}) {
            boolean notifies = id.equals(COMMAND_REPLY) || id.equals(DATA_REPLY);
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id,
                    notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_WRITE,
                    notifies ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (notifies) {
                c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(c);
        }
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(service.getCharacteristic(COMMAND_REPLY));
        shadow.allowCharacteristicNotification(service.getCharacteristic(DATA_REPLY));
        app = shadow.getGattCallback();
        link = gatt;
        shadow.setGattCallback(new Relay(app));
        shadow.notifyConnection(address);
    }

    /** Passes the link's events to the app, taking in the writes addressed to the station. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == link) {
                link = null;
                stream++;
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!silent) app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue().clone();
            if (silent) {
                commands.add(value);
                return;
            }
            final UUID target = characteristic.getUuid();
            app.onCharacteristicWrite(gatt, characteristic, status);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    commands.add(value);
                    if (target.equals(COMMAND)) {
                        command(value);
                    } else if (target.equals(DATA_COMMAND)) {
                        dataCommand(value);
                    }
                }
            }, FRAME_INTERVAL);
        }
    }

    private void notify(UUID characteristic, byte[] value) {
        if (link == null || mute) return;
        BluetoothGattCharacteristic c = link.getService(SERVICE).getCharacteristic(characteristic);
        c.setValue(value);
        app.onCharacteristicChanged(link, c);
    }

    private void reply(byte... value) {
        notify(COMMAND_REPLY, value);
    }

    private void dataReply(byte... value) {
        notify(DATA_REPLY, value);
    }

    /** fff1: password check and write, connection interval. */
    private void command(byte[] v) {
        if (v.length == 8 && v[0] == 0x06 && v[1] == 0x06) {
            String given = new String(v, 2, 6);
            boolean right = given.equals(password) || (acceptsGlobalPassword && given.equals(DEFAULT_PASSWORD));
            reply((byte) 0x80, (byte) (right ? 1 : 0));
        } else if (v.length == 8 && v[0] == 0x05 && v[1] == 0x06) {
            password = new String(v, 2, 6);
            acceptsGlobalPassword = false;
            reply((byte) 0x80, (byte) 1);
        } else if (v.length == 4 && (v[0] & 0xFF) == 0xAA && v[1] == 0x02) {
            reply((byte) 0x80, (byte) 1, v[2]);
        }
    }

    /** fff3: sensors, reset, clock and history downloads. */
    private void dataCommand(byte[] v) {
        int op = v[0] & 0xFF;
        stream++;
        if (v.length == 1 && op == 0xA3) {
            for (Map.Entry<Integer, Reading> sensor : readings.entrySet()) {
                if (!isPaired(sensor.getKey())) {
                    paired.put(sensor.getKey(), true);
                    dataReply(part0(sensor.getKey(), sensor.getValue()));
                }
            }
        } else if (v.length == 1 && (op & 0xF0) == 0xD0 && (op & 0xF) <= 3) {
            if (paired.containsKey(op & 0xF)) paired.put(op & 0xF, false);
            pairingStatus();
        } else if (v.length == 1 && op == 0xC1) {
            for (int channel = 0; channel <= 3; channel++) {
                if (paired.containsKey(channel)) paired.put(channel, false);
            }
            password = DEFAULT_PASSWORD;
            pairingStatus();
        } else if (v.length == 6 && op == 0xAA) {
            Calendar set = new GregorianCalendar(2000 + fromBcd(v[1]), fromBcd(v[2]) - 1, fromBcd(v[3]), fromBcd(v[4]), fromBcd(v[5]));
            clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
            timeReceipt();
        } else if (v.length == 1 && op == 0xB1) {
            timeReceipt();
        } else if (v.length == 6 && op <= 0x99) {
            download(v);
        }
    }

    private void pairingStatus() {
        byte[] frame = {(byte) 0xDE, 0, 0, 0, 0, (byte) 0xFE};
        for (int channel = 0; channel <= 3; channel++) frame[channel + 1] = (byte) (isPaired(channel) ? 1 : 0);
        dataReply(frame);
    }

    private void timeReceipt() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now());
        dataReply((byte) 0xFD, bcd(c.get(Calendar.YEAR) % 100), bcd(c.get(Calendar.MONTH) + 1), bcd(c.get(Calendar.DAY_OF_MONTH)),
                bcd(c.get(Calendar.HOUR_OF_DAY)), bcd(c.get(Calendar.MINUTE)), (byte) 0xFE);
    }

    // ---- history download ------------------------------------------------------------------

    private static final int[] CHANNEL_OUT = {CONSOLE, 0, 1, 2, 3};
    private static final int[] CHANNEL_IN = {0xE0, 0x01, 0x12, 0x22, 0x32};

    /** YY MM DD hh CH ID: streams the history from that hour (or day) on, then the finish frame. */
    private void download(byte[] v) {
        long start = new GregorianCalendar(2000 + fromBcd(v[0]), fromBcd(v[1]) - 1, fromBcd(v[2]), fromBcd(v[3]), 0).getTimeInMillis();
        if (start > now()) {
            dataReply((byte) 0xA4);
            return;
        }
        int ch = v[4];
        int id = v[5];
        if (ch < 0 || ch > 4) return;
        byte head = (byte) CHANNEL_IN[ch];
        TreeMap<Long, Hour> hours = history.get(CHANNEL_OUT[ch]);
        List<byte[]> frames = new ArrayList<byte[]>();
        if (hours != null) {
            if (id == 0x01 || id == 0x03 || id == 0x05 || id == 0x0B) {
                daily(frames, hours, start, id);
            } else {
                hourly(frames, hours, start, id);
            }
        }
        List<byte[]> sent = new ArrayList<byte[]>();
        for (int i = 0; i < frames.size() && i < 0x7A; i++) {
            byte[] f = frames.get(i);
            byte[] frame = new byte[4 + f.length];
            frame[0] = head;
            frame[1] = 0x48;
            frame[2] = 0x71;
            frame[3] = (byte) (i + 1);
            System.arraycopy(f, 0, frame, 4, f.length);
            sent.add(frame);
        }
        sent.add(new byte[] {head, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        final int mine = ++stream;
        for (int i = 0; i < sent.size(); i++) {
            final byte[] frame = sent.get(i);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (stream == mine) dataReply(frame);
                }
            }, FRAME_INTERVAL * (i + 1));
        }
    }

    private byte[] hourValue(Hour h, int id) {
        switch (id) {
            case 0x00: return temperature(h.temperature);
            case 0x02: return new byte[] {bcd(h.humidity)};
            case 0x04: return pressure(h.pressure);
            case 0x0A: {
                int w = wind(h.wind);
                return new byte[] {(byte) (w >> 4), (byte) ((w & 0xF) << 4)};
            }
            case 0x0C: return rain(h.rain);
            default: return null;
        }
    }

    /** Runs of consecutive hours within a day: a dated first frame, then values; a day boundary or gap between runs. */
    private void hourly(List<byte[]> frames, TreeMap<Long, Hour> hours, long start, int id) {
        ByteArrayOutputStream frame = null;
        long expected = -1;
        int day = -1;
        for (Map.Entry<Long, Hour> entry : hours.tailMap(start, true).entrySet()) {
            byte[] value = hourValue(entry.getValue(), id);
            if (value == null) return;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(entry.getKey());
            boolean continues = entry.getKey() == expected && c.get(Calendar.DAY_OF_YEAR) == day;
            if (!continues && frame != null) {
                frames.add(frame.toByteArray());
                frames.add(new byte[] {(byte) 0xFD});
                frame = null;
            }
            if (frame == null) {
                frame = new ByteArrayOutputStream();
                frame.write(date(entry.getKey()), 0, 4);
            } else if (frame.size() + value.length > 16) {
                frames.add(frame.toByteArray());
                frame = new ByteArrayOutputStream();
            }
            frame.write(value, 0, value.length);
            expected = entry.getKey() + 3600000L;
            day = c.get(Calendar.DAY_OF_YEAR);
        }
        if (frame != null) frames.add(frame.toByteArray());
    }

    /** Each day from start on: its date with the maximum (and minimum) of its hours, two days a frame. */
    private void daily(List<byte[]> frames, TreeMap<Long, Hour> hours, long start, int id) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(start);
        first.set(Calendar.HOUR_OF_DAY, 0);
        TreeMap<Long, float[]> days = new TreeMap<Long, float[]>();
        for (Map.Entry<Long, Hour> entry : hours.tailMap(first.getTimeInMillis(), true).entrySet()) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(entry.getKey());
            c.set(Calendar.HOUR_OF_DAY, 0);
            Hour h = entry.getValue();
            float v = id == 0x01 ? h.temperature : id == 0x03 ? h.humidity : id == 0x05 ? h.pressure : h.wind;
            float[] mm = days.get(c.getTimeInMillis());
            days.put(c.getTimeInMillis(), mm == null ? new float[] {v, v} : new float[] {Math.max(mm[0], v), Math.min(mm[1], v)});
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int entries = 0;
        for (Map.Entry<Long, float[]> d : days.entrySet()) {
            frame.write(date(d.getKey()), 0, 4);
            float max = d.getValue()[0], min = d.getValue()[1];
            byte[] values;
            if (id == 0x01) {
                values = concat(temperature(max), temperature(min));
            } else if (id == 0x03) {
                values = new byte[] {bcd(Math.round(max)), bcd(Math.round(min))};
            } else if (id == 0x05) {
                values = concat(pressure(max), pressure(min));
            } else {
                int w = wind(max);
                values = new byte[] {(byte) (w >> 4), (byte) ((w & 0xF) << 4)};
            }
            frame.write(values, 0, values.length);
            if (++entries == 2) {
                frames.add(frame.toByteArray());
                frame = new ByteArrayOutputStream();
                entries = 0;
            }
        }
        if (entries > 0) frames.add(frame.toByteArray());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
