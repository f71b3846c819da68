/*
 * Decodes raw sensor radio packets into one live set of weather readings, and picks a signal icon
 * for them. A Packet reads the type and sequence nibbles of the first byte. mergeData then locks
 * this object to the first channel it sees. It dispatches each later packet of that channel to the
 * handler for that channel and sequence position, which decodes fixed byte offsets into the public
 * fields. The Sensor record is held only weakly. It holds the stored pressure baseline, which
 * indoor packets may set once and getRelPressure subtracts.
 */
package com.calnotor.fody.model;

import android.os.Handler;

import com.activeandroid.util.Log;
import com.calnotor.fody.R;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.utils.FodyUtils;
import com.calnotor.fody.utils.IndexCalculator;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class SensorData {
    private static final String TAG = SensorData.class.getSimpleName();

    /**
     * Sentinel readings stay far below any real value, so callers can test with "<=
     * INVALID_VALUE". INVALID_VALUE means not yet received or reset. NO_DATA, TEMP_LOW and
     * TEMP_HIGH are the other markers.
     */
    public static final int INVALID_VALUE = -999;
    public static final int NO_DATA = -1002;
    public static final int TEMP_LOW = -1001;
    public static final int TEMP_HIGH = -1000;
    /**
     * Trend codes. Decoders take them from bits 4-5 of a status byte, so a raw value of 3 is also
     * possible.
     */
    public static final int TREND_NO = 0;
    public static final int TREND_UP = 1;
    public static final int TREND_DOWN = 2;

    /**
     * Channel ids shared with Packet.channel and type. Channels 0-3 are outdoor sensors, channel 0
     * carrying wind and rain, and 14 is the indoor unit.
     */
    public static final int DATA_TYPE_CH_0 = 0;
    public static final int DATA_TYPE_CH_1 = 1;
    public static final int DATA_TYPE_CH_2 = 2;
    public static final int DATA_TYPE_CH_3 = 3;
    public static final int DATA_TYPE_INDOOR = 14;

    public static final int WEATHER_SUNNY =1;
    public static final int WEATHER_PARTLY_CLOUDY = 2;
    public static final int WEATHER_CLOUDY = 3;
    public static final int WEATHER_RAIN = 4;
    public static final int WEATHER_STORM = 5;

    /**
     * Weak, so this object does not keep the Sensor alive. Every use must null-check get(), and
     * the demo factory passes null.
     */
    public WeakReference<Sensor> sensor;

    Handler handler = new Handler();

    /**
     * -1 means no channel is bound yet. The first accepted packet sets it, and later packets must
     * match it.
     */
    public int type = -1;
    public float minHumid = INVALID_VALUE;
    public float maxHumid = INVALID_VALUE;
    public float currentHumid = INVALID_VALUE;
    public float minTemp = INVALID_VALUE;
    public float maxTemp = INVALID_VALUE;
    public float currentTemp = INVALID_VALUE;
    public int tempTrend;
    public int humidTrend;
    /**
     * True when the low nibble of the status byte after the temperatures is zero.
     */
    public boolean batteryAvailable = true;
    /**
     * Recomputed after each merge by shouldHideSignalStrengthIndicator.
     */
    public boolean signalStrengthShouldHide = false;

    public float gamma = INVALID_VALUE;
    public int weather;
    /**
     * Indoor absolute pressure as decoded. relativePressure is only reset here, while
     * getRelPressure computes the relative value on demand.
     */
    public int relativePressure = INVALID_VALUE;
    public int absolutePressure = INVALID_VALUE;

    public int pressureTrend;

    public float currentUVI = INVALID_VALUE;
    public float maxUVI = INVALID_VALUE;
    public float monthlyRainfall;

    /**
     * Degrees in steps of 22.5, from a 4-bit direction, or INVALID_VALUE when the packet flags no
     * direction.
     */
    public int windDirection = INVALID_VALUE;
    public float windSpeedCurrent = INVALID_VALUE;
    public float windSpeedMax = INVALID_VALUE;
    public float gustSpeedCurrent = INVALID_VALUE;
    public float gustSpeedMax = INVALID_VALUE;
    public float hourlyRainfall = INVALID_VALUE;
    public float weeklyRainfall = INVALID_VALUE;
    public float dailyRainfall = INVALID_VALUE;
    public float yearlyRainfall = INVALID_VALUE;
    public boolean hasWindDirection;
    public IndexCalculator.BeaufortIndex beaufortIndex;
    public int signalStrength;

    public SensorData(Sensor sensor){
        this.sensor = new WeakReference<>(sensor);
    }

    /**
     * Returns the readings to INVALID_VALUE while keeping type, the trends and monthlyRainfall.
     * The weather code becomes 0 and the battery shows as present.
     */
    public void resetDataToInvalid(){
        minHumid = INVALID_VALUE;
        maxHumid = INVALID_VALUE;
        currentHumid = INVALID_VALUE;
        minTemp = INVALID_VALUE;
        maxTemp = INVALID_VALUE;
        currentTemp = INVALID_VALUE;
        absolutePressure = INVALID_VALUE;
        relativePressure = INVALID_VALUE;

        gamma = INVALID_VALUE;
        currentUVI = INVALID_VALUE;
        maxUVI = INVALID_VALUE;
        windSpeedCurrent = INVALID_VALUE;
        windSpeedMax = INVALID_VALUE;
        gustSpeedCurrent = INVALID_VALUE;
        gustSpeedMax = INVALID_VALUE;
        hourlyRainfall = INVALID_VALUE;
        weeklyRainfall = INVALID_VALUE;
        dailyRainfall = INVALID_VALUE;
        yearlyRainfall = INVALID_VALUE;
        windDirection = INVALID_VALUE;
        this.weather = 0;

        batteryAvailable = true;
        // Both defaults fall into the weakest icon band of getSignalStrengthResource: 0 on the
        // outdoor 0-7 scale, -100 on the indoor negative scale.
        if(type!=DATA_TYPE_INDOOR) {
            signalStrength = 0;
        }else{
            signalStrength = -100;
        }
    }

    /**
     * Maps signalStrength to one of four icons, where wifi_3 is the strongest. For outdoor
     * channels, 5 or more gives wifi_3, 3-4 gives wifi_2, 1-2 gives wifi_1, and 0 or less gives
     * wifi_0.
     */
    public int getSignalStrengthResource(){
        int resId = R.drawable.wifi_3;
        if(type != DATA_TYPE_INDOOR){
            if(signalStrength<5){
                if(signalStrength>=3){
                    resId = R.drawable.wifi_2;
                }
                else if(signalStrength>=1){
                    resId = R.drawable.wifi_1;
                }
                else{
                    resId = R.drawable.wifi_0;
                }
            }
        }else{
            // The indoor scale is negative. Above -80 keeps wifi_3, -87 to -80 gives wifi_2, -95
            // to -88 gives wifi_1, and -96 or lower gives wifi_0. For example, -90 fails "> -88"
            // but passes "> -96", so it gets wifi_1.
            if(signalStrength<=-80){
                if(signalStrength>-88){
                    resId = R.drawable.wifi_2;
                }
                else if(signalStrength>-96){
                    resId = R.drawable.wifi_1;
                }
                else{
                    resId = R.drawable.wifi_0;
                }
            }
        }
        return resId;
    }

    /**
     * Minimum byte count mergeData demands before decoding. Position 0 reads up to index 11 for
     * every channel, so it needs 12 bytes. Any position above 1 only needs 1.
     */
    private static int requiredLength(int channel, int position){
        if(position == 0){
            return 12;
        }
        if(position == 1){
            switch (channel){
                case DATA_TYPE_CH_0: return 8;
                case DATA_TYPE_INDOOR: return 2;
                default: return 7;
            }
        }
        return 1;
    }

    private boolean isDataValid(byte[] datas, int position){
        // validation is currently disabled; every packet is accepted
        return true;
    }

    /**
     * Indoor layout. Byte 0 is the packet header, so decoding starts at index 1. Position 0
     * carries temperature and humidity, and position 1 carries weather and pressure. Any other
     * position is refused.
     */
    private boolean handleIndoorSensorParts(byte[] datas, int position){
        int start = 1;
        int end =0;
        boolean res;
        switch (position) {
            case 0:
                end = 3;
                currentTemp = FodyDataParser.decodeTempByte(Arrays.copyOfRange(datas, start, end));
                start += (end - start);
                end += 2;
                maxTemp=FodyDataParser.decodeTempByte(Arrays.copyOfRange(datas, start, end));
                start += (end - start);
                end += 2;
                minTemp = FodyDataParser.decodeTempByte(Arrays.copyOfRange(datas, start,end));
                start += (end - start);
                end += 2;
                // Byte 7 is a status byte: bits 4-5 hold the temperature trend and the low nibble
                // holds the battery flag. Then bytes 8-10 are current, max and min humidity, and
                // byte 11 holds the humidity trend.
                tempTrend = (datas[start]&0x30)>>4;
                batteryAvailable = (datas[start++]&0x0f) == 0;
                currentHumid = FodyDataParser.decodeHumidityByte(datas[start++]);
                maxHumid = FodyDataParser.decodeHumidityByte(datas[start++]);
                minHumid = FodyDataParser.decodeHumidityByte(datas[start++]);
                humidTrend = (datas[start++]&0x30)>>4;
                res = true;
                break;

            case 1:
                // Byte 1 packs the weather code in its high nibble (see WEATHER_*) and the
                // pressure trend in its low nibble. Bytes 2-3 are the absolute pressure.
                weather = ((datas[start])&0xf0)>>4;
                pressureTrend = (datas[start++]&0x0f);
                absolutePressure = FodyDataParser.decodePressureByte(Arrays.copyOfRange(datas,start,start+2));
                //update the pressureRel
                Sensor mysensor = sensor.get();
                // A one-shot calibration. The next absolute reading is stored as the baseline
                // pressureRel and the flag is cleared, so only one packet updates it. save()
                // persists the baseline. A missing reading (-999 or -1002) is no baseline.
                if (mysensor != null && mysensor.shouldUpdate && absolutePressure > INVALID_VALUE) {
                    mysensor.pressureRel = absolutePressure;
                    Log.d("PressureRel updated", "PressureRel updated");
                    mysensor.shouldUpdate = false;
                    mysensor.save();
                }

                start += 2;
                res =true;
                break;
            default:
                res = false;
        }
        return res;
    }

    /**
     * Layout for outdoor channels 1-3. Position 0 matches the indoor layout, except that byte 11
     * also carries the signal level in its low 3 bits. Position 1 and 2 set the rainfall fields
     * from the rain array.
     */
    private boolean handleChannelsSensorParts(byte[] datas, int position) {
        int start = 1;
        int end = 0;
        switch (position) {
            case 0:
                end = 3;
                currentTemp = FodyDataParser.decodeTempByte(Arrays.copyOfRange(datas, start, end));
                start += (end - start);
                end += 2;
                maxTemp = FodyDataParser.decodeTempByte(Arrays.copyOfRange(datas, start, end));
                start += (end - start);
                end += 2;
                minTemp = FodyDataParser.decodeTempByte(Arrays.copyOfRange(datas, start, end));
                start += (end - start);
                end += 2;
                tempTrend = (datas[start] & 0x30) >> 4;
                batteryAvailable = (datas[start++] & 0x0f) == 0;
                currentHumid = FodyDataParser.decodeHumidityByte(datas[start++]);
                maxHumid = FodyDataParser.decodeHumidityByte(datas[start++]);
                minHumid = FodyDataParser.decodeHumidityByte(datas[start++]);
                humidTrend = (datas[start] & 0x30) >> 4;
                // Only the low 3 bits are kept, so outdoor signalStrength is 0-7.
                signalStrength = (datas[start++] & 0x7);
                break;

            case 1:
                String forecastDay1 = FodyUtils.bytesToHexString(Arrays.copyOfRange(datas,start,start+3));
                start += 3;
                // forecast fields are checked but not used
                if (!forecastDay1.substring(0,3).equals("00F")) {
                }
                if (!forecastDay1.substring(3,6).equals("00F")) {
                }
                String forecastDay2 = FodyUtils.bytesToHexString(Arrays.copyOfRange(datas,start,start+3));
                start += 3;
                if (!forecastDay2.equals("00000F")) {
                }

                float [] rain = new float[2];
                String rainFall = FodyUtils.bytesToHexString(Arrays.copyOfRange(datas,start,start+5));

                for(int i = 0; i<rain.length ; i++) {
                        String st = rainFall.substring(i * 5, (i + 1) * 5);
                }

                hourlyRainfall = rain[0];
                dailyRainfall = rain[1];

                break;
            case 2:
                rain = new float[3];
                rainFall = FodyUtils.bytesToHexString(Arrays.copyOfRange(datas,start,start+8));

                for(int i = 0; i<rain.length ; i++){
                        String st = rainFall.substring(i*5, (i+1)*5);
                }

                weeklyRainfall = rain[0];
                monthlyRainfall = rain[1];
                yearlyRainfall = rain[2];
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Channel 0 layout. Position 0 carries temperature, humidity and signal. Position 1 carries
     * wind and hourly rain, and position 2 carries the longer rain totals.
     */
    private boolean handleChannel0SensorParts(byte[] datas, int position){
        int start = 1;
        int end = 0;
        switch(position) {
            case 0:
                end = 3;
                currentTemp = FodyDataParser.decodeTempByte(Arrays.copyOfRange(datas, start, end));
                start += (end - start);
                end += 2;
                maxTemp = FodyDataParser.decodeTempByte(Arrays.copyOfRange(datas, start, end));
                start += (end - start);
                end += 2;
                minTemp = FodyDataParser.decodeTempByte(Arrays.copyOfRange(datas, start, end));
                start += (end - start);
                end += 2;
                tempTrend = (datas[start] & 0x30) >> 4;
                batteryAvailable = (datas[start++] & 0x0f) == 0;
                currentHumid = FodyDataParser.decodeHumidityByte(datas[start++]);
                maxHumid = FodyDataParser.decodeHumidityByte(datas[start++]);
                minHumid = FodyDataParser.decodeHumidityByte(datas[start++]);
                humidTrend = (datas[start] & 0x30) >> 4;
                signalStrength = (datas[start++] & 0x7);
                break;
            case 1:
                // Bit 0 of byte 1 says whether a direction is present. If it is, the high nibble
                // of the same byte is the compass step: a nibble of 4 gives 22.5 * 4 = 90 degrees.
                hasWindDirection = (datas[start]&0x1)>0;

                if(hasWindDirection){
                    int direction = (datas[start++]&0xf0)>>4;
                    windDirection = (int)(22.5f*direction);
                }else{
                    start++;
                    windDirection = INVALID_VALUE;
                }

                // Each wind value spans one and a half bytes: a full byte shifted left 4 plus the
                // high nibble of the next byte. The following max value takes the low nibble of
                // that shared byte shifted left 8 plus the next full byte. The post-increments
                // advance start between the two halves.
                windSpeedCurrent = FodyDataParser.decodeWindSpeed(((int)datas[start++]<<4)+((datas[start]&0xf0)>>4));
                beaufortIndex = IndexCalculator.BeaufortIndex.getBeaufortIndexFromWindSpeed(windSpeedCurrent);
                windSpeedMax = FodyDataParser.decodeWindSpeed(((datas[start++]&0xf)<<8)+(datas[start++]&0xff));
                gustSpeedCurrent = FodyDataParser.decodeWindSpeed(((int)datas[start++]<<4)+((datas[start]&0xf0)>>4));
                gustSpeedMax = FodyDataParser.decodeWindSpeed(((datas[start++]&0xf)<<8)+(datas[start++]&0xff));
                // Only the first five hex characters of the three bytes form the hourly rain
                // field.
                String rainFall = FodyUtils.bytesToHexString(Arrays.copyOfRange(datas,start,start+3));
                hourlyRainfall = getRainfallFromString(rainFall.substring(0,5));

                break;
            case 2:
                float[] rain = new float[4];
                // The hex text is cut into four consecutive five-character fields: daily, weekly,
                // monthly and yearly. For example, characters 5-9 become weeklyRainfall.
                rainFall = FodyUtils.bytesToHexString(Arrays.copyOfRange(datas,start,start+10));

                for(int i = 0; i<rain.length ; i++){
                    rain[i] = getRainfallFromString(rainFall.substring(i*5, (i+1)*5));
                }

                dailyRainfall = rain[0];
                weeklyRainfall = rain[1];
                monthlyRainfall = rain[2];
                yearlyRainfall = rain[3];

                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Parses a five-character field as a decimal count of tenths, so "00123" gives 123 / 10 =
     * 12.3.
     */
    public static float getRainfallFromString(String st)
    {
        // Fallback used when parsing fails: "0000F" becomes 0.0, and any other non-decimal text
        // becomes INVALID_VALUE.
        float res = (st.equals("0000F")) ? 0.0f : INVALID_VALUE;
        try{
            res = Integer.parseInt(st, 10) /10.0f;
        } catch(NumberFormatException e){
            return res;
        }
        return res;
    }

    /**
     * Builds a random channel-0 sample with no Sensor attached. Each max is drawn from [current,
     * limit) and each min from [limit, current), so min <= current <= max holds. windDirection is
     * a multiple of 30 from 0 to 360.
     */
    @Deprecated
    public static SensorData generateChannel0Data(){
        SensorData sensor = new SensorData(null);
        sensor.type = DATA_TYPE_CH_0;
        sensor.currentTemp = generateValues(5,35);
        sensor.maxTemp = generateValues(sensor.currentTemp,35);
        sensor.minTemp = generateValues(5,sensor.currentTemp);
        sensor.tempTrend = generateInt(0,2);
        sensor.currentHumid = generateValues(40,100);
        sensor.maxHumid = generateValues(sensor.currentHumid,100);
        sensor.minHumid = generateValues(40,sensor.currentHumid);
        sensor.humidTrend = generateInt(0,2);
        sensor.batteryAvailable = true;
        sensor.signalStrength = generateInt(3,5);
        sensor.windSpeedCurrent = generateValues(0,50);
        sensor.windSpeedMax = generateValues(sensor.windSpeedCurrent,50);
        sensor.gustSpeedCurrent = generateValues(0,50);
        sensor.gustSpeedMax = generateValues(sensor.gustSpeedCurrent,50);
        sensor.dailyRainfall = generateValues(0,15);
        sensor.weeklyRainfall = generateValues(0,20);
        sensor.monthlyRainfall = generateValues(0,30);
        sensor.windDirection = generateInt(0,12)*30;
        return sensor;
    }

    /**
     * Uniform integer with both ends included. Scaling by range + 1 and truncating lets max itself
     * come out, so generateInt(0, 2) yields 0, 1 or 2.
     */
    private static int generateInt(int min, int max){
        int range = max - min;
        int temp = (int)(Math.random()*(range+1));
        temp+=min;
        return temp;
    }

    /**
     * Uniform float in [min, max). Math.random() is below 1, so max itself is never returned.
     */
    private static float generateValues(float min,float max){
        float range = max - min;
        float temp = (float)(min + range*Math.random());
        return temp;
    }

    /**
     * Entry point for packets. The channel and sequence already decoded by Packet select the
     * handler and the byte layout.
     */
    public boolean mergeData(Packet rawData){
        return mergeData(rawData.bytes, rawData.channel, rawData.sequence);
    }

    /**
     * Main method to merge the input byte array into this class
     *
     * @param datas - a byte array to feed the input
     * @return true if the data was accepted for this sensor
     */
    private boolean mergeData(byte[] datas, int channel, int position){

        // Rejects null or short arrays before any handler indexes into them, so the handlers can
        // read fixed offsets unchecked.
        if(datas == null || datas.length < requiredLength(channel, position)) return false;

        boolean result = false;

        // The first packet binds this object to its channel. After that, a packet from another
        // channel leaves result false and is refused without touching any field.
        if(type == -1){
            type = channel;
            result = true;
        }
        else if (type!=-1 && channel == type){
            result = isDataValid(datas,position);
        }
        if(!result) return false;

        switch (channel) {
            case DATA_TYPE_CH_0:
                result = handleChannel0SensorParts(datas, position); break;

            case DATA_TYPE_CH_1:
            case DATA_TYPE_CH_2:
            case DATA_TYPE_CH_3:
                result = handleChannelsSensorParts(datas, position); break;
            case DATA_TYPE_INDOOR:
                result = handleIndoorSensorParts(datas, position); break;
        }
        // Runs after every dispatch, even when the handler refused the position. An unlisted
        // channel leaves the flag true.
        signalStrengthShouldHide = shouldHideSignalStrengthIndicator(channel);
        return result;
    }

    /**
     * Hides the indicator only when every reading the channel reports equals NO_DATA. Readings
     * that are just reset hold INVALID_VALUE, so they do not hide it. Unknown channel types return
     * true.
     */
    public boolean shouldHideSignalStrengthIndicator(int channelType) {
        boolean shouldHideSignalStrengthIndicator = true;
        switch (channelType){
            case DATA_TYPE_CH_0:
                shouldHideSignalStrengthIndicator = (currentTemp==NO_DATA)
                        && (currentHumid==NO_DATA)
                        && (windSpeedCurrent==NO_DATA)
                        && (gustSpeedCurrent==NO_DATA)
                        && !hasWindDirection;
                break;
            case DATA_TYPE_CH_1:
            case DATA_TYPE_CH_2:
            case DATA_TYPE_CH_3:
                shouldHideSignalStrengthIndicator = (currentTemp==NO_DATA)
                        && (currentHumid==NO_DATA);
                break;
            case DATA_TYPE_INDOOR:
                shouldHideSignalStrengthIndicator = (currentTemp==NO_DATA)
                        && (currentHumid==NO_DATA)
                        && (absolutePressure ==NO_DATA);
                break;
        }
        return shouldHideSignalStrengthIndicator;
    }

    // relative pressure from the absolute reading, shifted by the configured offset
    public float getRelPressure(){
        UnitManager mngr = UnitManager.getInstance();
        float rel;
        // Any sentinel, including NO_DATA and the TEMP markers, is passed through unchanged.
        if(absolutePressure<=INVALID_VALUE){
            rel = absolutePressure;
        }
        else {
            Sensor mysensor = this.sensor.get();
            if(mysensor==null){
                Log.d("SensorData", "some error occur");
                rel = absolutePressure;
            }else {
                // Shifts by the configured offset minus the stored baseline. For example, absolute
                // 1000, offset 1013 and baseline 995 give 1000 + 1013 - 995 = 1018.
                rel = absolutePressure + mngr.getPressureRelValue()- mysensor.pressureRel;
            }
        }
        return rel;
    }



    /**
     * One raw radio frame. It remembers the sender address and derives its channel and sequence
     * from the first byte.
     */
    public static class Packet{
        public final String address;
        public byte[] bytes;
        public int channel;
        public int sequence;

        public Packet(String address, byte[] bytes) {
            this.address = address;
            processRawData(bytes);
        }

        private void processRawData(byte[] datas){
            this.bytes = datas;
            // A null or empty frame keeps channel and sequence at 0, and mergeData later refuses
            // it on length.
            if(datas == null || datas.length == 0) return;
            // High nibble is the frame type. The low nibble minus 1 is the sequence, so 0xB2 gives
            // type 11, which is channel 0 at position 1.
            int type = (datas[0]&0xf0)>>4;
            int sequence = (datas[0]&0xf)-1;
            // Types 0-3 and 14 always use position 0, while 10-13 and 15 use the decoded sequence.
            // Unlisted types 4-9 keep the default channel 0, position 0.
            switch(type){
                case 0:
                    this.channel = type;
                    this.sequence = 0;
                    break;
                case 1:
                    this.channel = type;
                    this.sequence = 0;
                    break;
                case 2:
                    this.channel = type;
                    this.sequence = 0;
                    break;
                case 3:
                    this.channel = DATA_TYPE_CH_3;
                    this.sequence = 0;
                    break;
                case 10:
                    this.channel = DATA_TYPE_INDOOR;
                    this.sequence = sequence;
                    break;
                case 11:
                    this.channel = DATA_TYPE_CH_0;
                    this.sequence = sequence;
                    break;
                case 12:
                    this.channel = DATA_TYPE_CH_1;
                    this.sequence = sequence;
                    break;
                case 13:
                    this.channel = DATA_TYPE_CH_2;
                    this.sequence = sequence;
                    break;
                case 14:
                    this.channel = DATA_TYPE_INDOOR;
                    this.sequence = 0;
                    break;
                case 15:
                    this.channel = DATA_TYPE_CH_3;
                    this.sequence = sequence;
                    break;
            }
        }

    }
}
