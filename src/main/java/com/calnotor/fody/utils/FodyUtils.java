/*
 * Static helpers for a weather-sensor app. They build chart series from stored summaries, remember
 * the selected sensor and data type in a shared-preferences file, and format temperature,
 * humidity, wind, rain and pressure readings in the user's chosen units. They also convert between
 * BCD or hex bytes and numbers. prepareChartDataSource walks the summaries from the hourly range
 * up to the monthly range and cuts each range into gap-free series. getSensor, saveSensor,
 * saveDatatype and getDatatype share one preferences file and its two keys. Most display
 * formatters convert through UnitConverter and then delegate to convertedString, which turns the
 * sentinel values into "--", "Hi" or "Lo".
 */
package com.calnotor.fody.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewTreeObserver;

import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.db.Summary;
import com.calnotor.fody.model.SensorData;
import com.calnotor.fody.model.UnitConverter;
import com.calnotor.fody.model.UnitConverter.PressureStateUnit;
import com.calnotor.fody.model.UnitConverter.PressureUnit;
import com.calnotor.fody.model.UnitConverter.RainfallUnit;
import com.calnotor.fody.model.UnitManager;

import hk.teldato.Chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The members are static and keep no state beyond the codes and keys below; persistent state lives
 * in the preferences file named by CURRENT_GRAPH.
 */
public class FodyUtils {
	
	/**
	 * Data-type codes 0 to 4. prepareChartDataSource switches on them and saveDatatype stores
	 * them; getDatatype and getSensor fall back to 0, which is TEMP.
	 */
	public static int TEMP = 0;
	public static int HUMID = 1;
	public static int GUST = 2;
	public static int RAIN = 3;
	public static int PRESSURE = 4;
	
	/**
	 * Name of the private preferences file. The two keys below hold the selected sensor's id as a
	 * long and its data-type code as an int.
	 */
	public final static String CURRENT_GRAPH = "current graph";
	public final static String CURRENT_SENSOR_KEY = "current sensor key";
	public final static String CURRENT_DATATYPE_KEY = "current datatype key";
	
	
	/**
	 * Fills mChartView with one series per unbroken run of summaries for plot ranges 0 to 4 (hour,
	 * three hours, day, week, month) and returns how many series it added. A run breaks where two
	 * consecutive summaries are more than the range's interval apart, so a range with N such gaps
	 * gives N+1 series, and an empty range adds one empty series. Each series is tagged with
	 * setChartIndex(series index, range), where the index counts from 0 as chartnow - 1.
	 */
	public static int prepareChartDataSource(Sensor currentSensor,int currentDatatype,Chart mChartView) {
		int chartnow = 0;
		int plotrangenow = 0;
		long timeinterval = 0;
		ArrayList<Double> date = new ArrayList<Double>();
		ArrayList<Double> value = new ArrayList<Double>();
		
		int datatype = currentDatatype;
		
		// The sensor is set on the chart before any addData call.
		mChartView.mSensor = currentSensor;
		Summary summary;
		// hour; each coarser range is only processed when the finer one has data
		List<Summary> sums = Summary.getByType(Summary.HOUR, currentSensor);
		// With no hourly summaries, a single empty red series is registered at index 0, range 0,
		// and the method returns 1.
		if(sums.size() == 0) {
			chartnow++;
			value = new ArrayList<Double>();
			date = new ArrayList<Double>();
			mChartView.addData(date, value, mChartView.new initMethod() {

				@Override
				public void setRendererProperty(XYSeriesRenderer renderer) {
					renderer.setColor(Color.RED);
				}

				@Override
				public Double[] setYAxisLimit() {
					return null;
				}
			}, "");
			mChartView.setChartIndex(0, 0);
		} else {
			int index = 0;
			
			// summary tracks the previously visited entry. Starting it at the first element makes
			// the first gap test compare that element with itself (difference 0), so a run never
			// starts empty.
			summary = sums.get(index); 

			// One hour is 3,600,000 ms. The L keeps these products in long arithmetic, which the
			// 31-day month interval of 2,678,400,000 ms needs because it is beyond int range.
			timeinterval = 60*60*1000L;
			plotrangenow = 0;
			
			// Read once, so every range plotted in this call uses the same absolute or relative
			// pressure choice.
			UnitConverter.PressureStateUnit pressureStateUnit = UnitManager.getInstance().getPressureStateUnit();
			// Each pass of this loop builds one series starting at index. Worked case with hourly
			// entries at minutes 0, 60 and 210: 60 - 0 is not over 60 minutes, but 210 - 60 is.
			// The inner loop breaks at the third entry without advancing index, and the next pass
			// starts a new series there, giving [0, 60] and [210].
			while(index < sums.size()) {
				chartnow++;
				value = new ArrayList<Double>();
				date = new ArrayList<Double>();
				for(;index < sums.size() ;index++) {
					// The gap is measured between neighbouring entries, not from the start of the
					// run, so a long stretch of evenly spaced summaries stays one series.
					if(sums.get(index).dateCreated.getTime() - summary.dateCreated.getTime() > timeinterval) {
						summary = sums.get(index);
						break;
					}
					// summary moves forward even when the reading below is missing and skipped, so
					// the next gap is measured from that skipped entry too.
					summary = sums.get(index);
					// Only readings strictly above SensorData.INVALID_VALUE are plotted. x is the
					// creation time in epoch milliseconds as a double, and y is converted to the
					// user's unit, except humidity, which is plotted as stored.
					if(datatype == TEMP && summary.tempCur > SensorData.INVALID_VALUE) {
						date.add((double) summary.dateCreated.getTime());
						value.add((double) UnitConverter.getTemperatureValue(summary.tempCur));
					}else if(datatype == HUMID && summary.humidCur > SensorData.INVALID_VALUE) {
						date.add((double) summary.dateCreated.getTime());
						value.add((double)summary.humidCur);
					}else if(datatype == GUST && summary.windSpeedCur > SensorData.INVALID_VALUE) {
						date.add((double) summary.dateCreated.getTime());
						value.add((double)UnitConverter.getWindSpeedValue(summary.windSpeedCur));
					}else if(datatype == RAIN && summary.rainfall > SensorData.INVALID_VALUE) {
						date.add((double) summary.dateCreated.getTime());
						value.add((double)UnitConverter.getRainfallValue(summary.rainfall));
					}else if(datatype == PRESSURE && summary.pressureAbsCur > SensorData.INVALID_VALUE) {
						date.add((double) summary.dateCreated.getTime());
						if (pressureStateUnit == PressureStateUnit.abs)
							value.add((double)UnitConverter.getPressureValue(summary.pressureAbsCur));
                        else
							value.add((double)UnitConverter.getPressureValue(summary.pressureRelCur));
                    }
				}
				// Adds the run as a red series with no fixed y-axis limits (null). A run in which
				// every entry lacked the chosen reading is still added, with empty lists.
				mChartView.addData(date, value, mChartView.new initMethod() {
					
					@Override
					public void setRendererProperty(XYSeriesRenderer renderer) {
						renderer.setColor(Color.RED);
					}

					@Override
					public Double[] setYAxisLimit() {
						
						return null;
					}
				}, "");
				
				// chartnow was incremented before the run was built, so chartnow - 1 is this
				// series' zero-based index.
				mChartView.setChartIndex(chartnow-1,plotrangenow);
			}		
			// three hour
			sums = Summary.getByType(Summary.THREEHOUR, currentSensor);
			if(sums.size() == 0) {
				chartnow++;
				plotrangenow = 1;
				value = new ArrayList<Double>();
				date = new ArrayList<Double>();
				mChartView.addData(date, value, mChartView.new initMethod() {

					@Override
					public void setRendererProperty(XYSeriesRenderer renderer) {
						renderer.setColor(Color.RED);
					}

					@Override
					public Double[] setYAxisLimit() {
						return null;
					}
				}, "");
				mChartView.setChartIndex(chartnow-1, plotrangenow);
			} else {
				index = 0;
				
				summary = sums.get(index); 

				// Three hours is 10,800,000 ms.
				timeinterval = 60*60*1000L*3;
				plotrangenow = 1;
				
				while(index < sums.size()) {
					chartnow++;
					value = new ArrayList<Double>();
					date = new ArrayList<Double>();
					for(;index < sums.size() ;index++) {
						if(sums.get(index).dateCreated.getTime() - summary.dateCreated.getTime() > timeinterval) {
							summary = sums.get(index);
							break;
						}
						summary = sums.get(index);
						if(datatype == TEMP && summary.tempCur > SensorData.INVALID_VALUE) {
							date.add((double) summary.dateCreated.getTime());
							value.add((double) UnitConverter.getTemperatureValue(summary.tempCur));
						}else if(datatype == HUMID && summary.humidCur > SensorData.INVALID_VALUE) {
							date.add((double) summary.dateCreated.getTime());
							value.add((double)summary.humidCur);
						}else if(datatype == GUST && summary.windSpeedCur > SensorData.INVALID_VALUE) {
							date.add((double) summary.dateCreated.getTime());
							value.add((double)UnitConverter.getWindSpeedValue(summary.windSpeedCur));
						}else if(datatype  == RAIN && summary.rainfall > SensorData.INVALID_VALUE) {
							date.add((double) summary.dateCreated.getTime());
							value.add((double)UnitConverter.getRainfallValue(summary.rainfall));
						}else if(datatype == PRESSURE && summary.pressureAbsCur > SensorData.INVALID_VALUE) {
							date.add((double) summary.dateCreated.getTime());
	                        if (pressureStateUnit == UnitConverter.PressureStateUnit.abs)
	                            value.add((double) UnitConverter.getPressureValue(summary.pressureAbsCur));
	                        else {
	                            value.add((double) UnitConverter.getPressureValue(summary.pressureRelCur));
	                        }
	                    }
					}
					mChartView.addData(date, value, mChartView.new initMethod() {
						
						@Override
						public void setRendererProperty(XYSeriesRenderer renderer) {
							renderer.setColor(Color.RED);
						}

						@Override
						public Double[] setYAxisLimit() {
							
							return null;
						}
					}, "");
					mChartView.setChartIndex(chartnow-1, plotrangenow);
				}		
				// day
				sums = Summary.getByType(Summary.DAY, currentSensor);
				if(sums.size() == 0) {
					chartnow++;
					plotrangenow = 2;
					value = new ArrayList<Double>();
					date = new ArrayList<Double>();
					mChartView.addData(date, value, mChartView.new initMethod() {

						@Override
						public void setRendererProperty(XYSeriesRenderer renderer) {
							renderer.setColor(Color.RED);
						}

						@Override
						public Double[] setYAxisLimit() {
							return null;
						}
					}, "");
					mChartView.setChartIndex(chartnow-1, plotrangenow);
				} else {
					index = 0;
					
					summary = sums.get(index); 

					timeinterval = 60*60*1000L*24;
					plotrangenow = 2;
					
					while(index < sums.size()) {
						chartnow++;
						value = new ArrayList<Double>();
						date = new ArrayList<Double>();
						for(;index < sums.size() ;index++) {
							if(sums.get(index).dateCreated.getTime() - summary.dateCreated.getTime() > timeinterval) {
								summary = sums.get(index);
								break;
							}
							summary = sums.get(index);
							if(datatype == TEMP && summary.tempCur > SensorData.INVALID_VALUE) {
								date.add((double) summary.dateCreated.getTime());
								value.add((double) UnitConverter.getTemperatureValue(summary.tempCur));
							}else if(datatype == HUMID && summary.humidCur > SensorData.INVALID_VALUE) {
								date.add((double) summary.dateCreated.getTime());
								value.add((double)summary.humidCur);
							}else if(datatype == GUST &&  summary.windSpeedCur > SensorData.INVALID_VALUE) {
								date.add((double) summary.dateCreated.getTime());
								value.add((double)UnitConverter.getWindSpeedValue(summary.windSpeedCur));
							}else if(datatype == RAIN && summary.rainfall > SensorData.INVALID_VALUE) {
								date.add((double) summary.dateCreated.getTime());
								value.add((double)UnitConverter.getRainfallValue(summary.rainfall));
							}else if(datatype == PRESSURE && summary.pressureAbsCur > SensorData.INVALID_VALUE) {
								date.add((double) summary.dateCreated.getTime());
								if (pressureStateUnit == UnitConverter.PressureStateUnit.abs)
									value.add((double)UnitConverter.getPressureValue(summary.pressureAbsCur));
		                        else
									value.add((double) UnitConverter.getPressureValue(summary.pressureRelCur));
		                    }
						}
						mChartView.addData(date, value, mChartView.new initMethod() {
							
							@Override
							public void setRendererProperty(XYSeriesRenderer renderer) {
								renderer.setColor(Color.RED);
							}

							@Override
							public Double[] setYAxisLimit() {
								
								return null;
							}
						}, "");
						
						mChartView.setChartIndex(chartnow-1, plotrangenow);
					}		
					// week
					sums = Summary.getByType(Summary.WEEK, currentSensor);
					if(sums.size() == 0) {
						chartnow++;
						plotrangenow = 3;
						value = new ArrayList<Double>();
						date = new ArrayList<Double>();
						mChartView.addData(date, value, mChartView.new initMethod() {

							@Override
							public void setRendererProperty(XYSeriesRenderer renderer) {
								renderer.setColor(Color.RED);
							}

							@Override
							public Double[] setYAxisLimit() {
								return null;
							}
						}, "");
						mChartView.setChartIndex(chartnow-1, plotrangenow);
					} else {
						index = 0;
						
						summary = sums.get(index); 

						timeinterval = 60*60*1000L*168;
						plotrangenow = 3;
						
						while(index < sums.size()) {
							chartnow++;
							value = new ArrayList<Double>();
							date = new ArrayList<Double>();
							for(;index < sums.size() ;index++) {
								if(sums.get(index).dateCreated.getTime() - summary.dateCreated.getTime() > timeinterval) {
									summary = sums.get(index);
									break;
								}
								summary = sums.get(index);
								if(datatype == TEMP && summary.tempCur > SensorData.INVALID_VALUE) {
									date.add((double) summary.dateCreated.getTime());
									value.add((double) UnitConverter.getTemperatureValue(summary.tempCur));
								}else if(datatype == HUMID && summary.humidCur > SensorData.INVALID_VALUE) {
									date.add((double) summary.dateCreated.getTime());
									value.add((double)summary.humidCur);
								}else if(datatype == GUST && summary.windSpeedCur > SensorData.INVALID_VALUE) {
									date.add((double) summary.dateCreated.getTime());
									value.add((double)UnitConverter.getWindSpeedValue(summary.windSpeedCur));
								}else if(datatype == RAIN && summary.rainfall > SensorData.INVALID_VALUE) {
									date.add((double) summary.dateCreated.getTime());
									value.add((double)UnitConverter.getRainfallValue(summary.rainfall));
								}else if(datatype == PRESSURE && summary.pressureAbsCur > SensorData.INVALID_VALUE) {
									date.add((double) summary.dateCreated.getTime());
									if(pressureStateUnit == UnitConverter.PressureStateUnit.abs)
										value.add((double)UnitConverter.getPressureValue(summary.pressureAbsCur));
			                        else
										value.add((double) UnitConverter.getPressureValue(summary.pressureRelCur));
			                    }
							}
							mChartView.addData(date, value, mChartView.new initMethod() {
								
								@Override
								public void setRendererProperty(XYSeriesRenderer renderer) {
									renderer.setColor(Color.RED);
								}

								@Override
								public Double[] setYAxisLimit() {
									
									return null;
								}
							}, "");
							mChartView.setChartIndex(chartnow-1, plotrangenow);
						}		
						// month
						
						sums = Summary.getByType(Summary.MONTH, currentSensor);
						if(sums.size() == 0) {
							chartnow++;
							plotrangenow = 4;
							value = new ArrayList<Double>();
							date = new ArrayList<Double>();
							mChartView.addData(date, value, mChartView.new initMethod() {

								@Override
								public void setRendererProperty(XYSeriesRenderer renderer) {
									renderer.setColor(Color.RED);
								}

								@Override
								public Double[] setYAxisLimit() {
									return null;
								}
							}, "");
							mChartView.setChartIndex(chartnow-1, plotrangenow);
						} else {
							index = 0;
							
							summary = sums.get(index); 

							timeinterval = 60*60*1000L*24*31;
							plotrangenow = 4;
							
							while(index < sums.size()) {
								chartnow++;
								value = new ArrayList<Double>();
								date = new ArrayList<Double>();
								for(;index < sums.size() ;index++) {
									if(sums.get(index).dateCreated.getTime() - summary.dateCreated.getTime() > timeinterval) {
										summary = sums.get(index);
										break;
									}
									summary = sums.get(index);
									if(datatype == TEMP && summary.tempCur > SensorData.INVALID_VALUE) {
										date.add((double) summary.dateCreated.getTime());
										value.add((double) UnitConverter.getTemperatureValue(summary.tempCur));
									}else if(datatype == HUMID && summary.humidCur > SensorData.INVALID_VALUE) {
										date.add((double) summary.dateCreated.getTime());
										value.add((double)summary.humidCur);
									}else if(datatype == GUST && summary.windSpeedCur > SensorData.INVALID_VALUE) {
										date.add((double) summary.dateCreated.getTime());
										value.add((double)UnitConverter.getWindSpeedValue(summary.windSpeedCur));
									}else if(datatype == RAIN && summary.rainfall > SensorData.INVALID_VALUE) {
										date.add((double) summary.dateCreated.getTime());
										value.add((double)UnitConverter.getRainfallValue(summary.rainfall));
									}else if(datatype == PRESSURE && summary.pressureAbsCur > SensorData.INVALID_VALUE) {
										date.add((double) summary.dateCreated.getTime());
										if(pressureStateUnit == UnitConverter.PressureStateUnit.abs)
											value.add((double)UnitConverter.getPressureValue(summary.pressureAbsCur));
				                        else
											value.add((double) UnitConverter.getPressureValue(summary.pressureRelCur));
				                    }
								}
								mChartView.addData(date, value, mChartView.new initMethod() {
									
									@Override
									public void setRendererProperty(XYSeriesRenderer renderer) {
										renderer.setColor(Color.RED);
									}

									@Override
									public Double[] setYAxisLimit() {
										
										return null;
									}
								}, "");
								mChartView.setChartIndex(chartnow-1, plotrangenow);
							}		
						}
					}
				}
			}
		}
		
		// Total series added; it is at least 1 and includes the empty placeholder of the first
		// empty range reached.
		return chartnow;
	}
	
	/**
	 * Shows the generic connection-failure message.
	 */
	public static void showCannotConnectAlert(Context context) {
		showCannotConnectAlert(context, false);
	}
	
	/**
	 * Builds and shows a cancellable dialog whose single OK button cancels it; isBluetoothFailure
	 * only chooses which message string is displayed.
	 */
	public static void showCannotConnectAlert(Context context, boolean isBluetoothFailure) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (!isBluetoothFailure) {
			builder.setMessage(R.string.cannot_connect);
		} else {
			builder.setMessage(R.string.bluetooth_failure);
		}
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * API 16 renamed removeGlobalOnLayoutListener to removeOnGlobalLayoutListener. The older name
	 * is used below 16, so the call resolves on both sides of that level.
	 */
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener){
	    if( Build.VERSION.SDK_INT < 16 ) {
	        v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
	    } else {
	        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	    }
	}
	
	/**
	 * Stores the sensor's database id under CURRENT_SENSOR_KEY. A null sensor leaves any stored id
	 * as it was, and commit writes synchronously before returning.
	 */
	public static void saveSensor(Context context,Sensor sensor) {
		if (sensor != null) {
			SharedPreferences sp = context.getSharedPreferences(CURRENT_GRAPH, Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putLong(CURRENT_SENSOR_KEY,sensor.getId());
			editor.commit();
		}
		
	}
	
	/**
	 * Stores one of the TEMP to PRESSURE codes; the value is not range-checked, so any int is
	 * saved as given.
	 */
	public static void saveDatatype(Context context,int datatype) {
		SharedPreferences sp = context.getSharedPreferences(CURRENT_GRAPH, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt(CURRENT_DATATYPE_KEY, datatype);
		editor.commit();
	}
	
	/**
	 * Returns the remembered sensor only if it still loads, is added, is to be shown and belongs
	 * to device. Otherwise it takes the device's first paired-and-shown sensor, saves it and
	 * resets the data type to 0 (TEMP). It returns null and leaves preferences untouched when the
	 * device has no such sensor.
	 */
	public static Sensor getSensor(Context context, Device device) {
		// -1 means no sensor id has been saved yet.
		long seledSensorPK = context.getSharedPreferences(CURRENT_GRAPH, Context.MODE_PRIVATE).getLong(CURRENT_SENSOR_KEY,-1);
		Sensor sensor;
		
		if(device.pairedAndShownsensors().size() == 0) {
			sensor = null;
		}else {
			if(seledSensorPK != -1) {
				sensor = Sensor.load(Sensor.class, seledSensorPK);
				// The device check is needed because the saved id may belong to a sensor of
				// another device.
				if(sensor != null && sensor.isAdded && sensor.shouldShow && sensor.device.getId() ==device.getId()) {
					
					return sensor;
				}
			}
			
			sensor = device.pairedAndShownsensors().get(0);
			FodyUtils.saveSensor(context,sensor);
			FodyUtils.saveDatatype(context,0);
		}
		
		return sensor;
	}
	
	/**
	 * Returns 0, TEMP, when nothing has been saved.
	 */
	public static int getDatatype(Context context) {
		SharedPreferences sp = context.getSharedPreferences(CURRENT_GRAPH, Context.MODE_PRIVATE);
		
		return sp.getInt(CURRENT_DATATYPE_KEY, 0);
	}
	
	public static void generateData() {
		if(Device.getAll().size() == 0) {
		}
	}
	
	/**
	 * Generates a random MAC address
	 * @return random MAC address
	 */
	private static String randomMACAddress(){
	    Random rand = new Random();
	    byte[] macAddr = new byte[6];
	    rand.nextBytes(macAddr);

	    macAddr[0] = (byte)(macAddr[0] & (byte)254);  //clear the multicast bit to make it unicast

	    StringBuilder sb = new StringBuilder(18);
	    for (byte b : macAddr) {

	        if (sb.length() > 0)
	            sb.append(":");

	        // Lower-case two-digit hex per byte joined by colons; 6 pairs and 5 colons make 17
	        // characters, within the builder's initial capacity.
	        sb.append(String.format("%02x", b));
	    }


	    return sb.toString();
	}
	
	/**
	 * Upper-case, two digits per byte and no separators. Formatter prints a negative byte as its
	 * unsigned value, so {0x0A, (byte) 0xFF} gives "0AFF".
	 */
	public static String bytesToHexString(byte[] bytes){
	  StringBuilder sb = new StringBuilder();
	  for(byte b : bytes){
	    sb.append(String.format("%02X", b));
	  }
	  return sb.toString();
	}
	
	/**
	 * Whitespace is removed first, so "0A 1f" becomes "0A1f" and yields {0x0A, 0x1F};
	 * Character.digit accepts both letter cases. The stripped string must have even length,
	 * because with an odd length charAt(i + 1) throws StringIndexOutOfBoundsException on the last
	 * pair.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    String strippedS = s.replaceAll("\\s+", "");
	    int len = strippedS.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(strippedS.charAt(i), 16) << 4)
	                             + Character.digit(strippedS.charAt(i + 1), 16));
	    }
	    return data;
	}
	
	/**
	 * Returns everything after the first 8 bytes. An array of exactly 8 gives an empty array, and
	 * fewer than 8 makes Arrays.copyOfRange throw.
	 */
	public static byte[] getBroadcastBytesWithoutAddress(byte[] broadcastBytes){
		byte[] resultArray = Arrays.copyOfRange(broadcastBytes, 8, broadcastBytes.length);
		return resultArray;
	}

	/**
	 * Midnight at the start of curDate's day in the default time zone. getEndOfDay adds one day to
	 * this, giving the next midnight as an exclusive end.
	 */
	public static Date getBeginOfDay(Date curDate){
	     Calendar startOfDay = Calendar.getInstance();
	     startOfDay.setTime(curDate);
	     startOfDay.set(Calendar.HOUR_OF_DAY,0);
	     startOfDay.set(Calendar.MINUTE,0);
	     startOfDay.set(Calendar.SECOND,0);
	     startOfDay.set(Calendar.MILLISECOND,0);
	     return startOfDay.getTime();
	}
	
	/**
	 * The day of week is set last, after the time is cleared, so the result is midnight on the
	 * locale's first day of the same calendar week. With Sunday as the first day, a Wednesday maps
	 * back to the preceding Sunday.
	 */
	public static Date getBeginOfWeek(Date curDate){
	     Calendar startOfWeek = Calendar.getInstance();
	     startOfWeek.setTime(curDate);
	     startOfWeek.set(Calendar.HOUR_OF_DAY,0);
	     startOfWeek.set(Calendar.MINUTE,0);
	     startOfWeek.set(Calendar.SECOND,0);
	     startOfWeek.set(Calendar.MILLISECOND,0);
	     startOfWeek.set(Calendar.DAY_OF_WEEK, startOfWeek.getFirstDayOfWeek());
	     return startOfWeek.getTime();
	}
	
	/**
	 * Midnight on day 1 of curDate's month.
	 */
	public static Date getBeginOfMonth(Date curDate){
	     Calendar startOfMonth = Calendar.getInstance();
	     startOfMonth.setTime(curDate);
	     startOfMonth.set(Calendar.HOUR_OF_DAY,0);
	     startOfMonth.set(Calendar.MINUTE,0);
	     startOfMonth.set(Calendar.SECOND,0);
	     startOfMonth.set(Calendar.MILLISECOND,0);
	     startOfMonth.set(Calendar.DAY_OF_MONTH, 1);
	     return startOfMonth.getTime();
	}
	
	/**
	 * Exclusive end: midnight on day 1 of the next month. Calendar.add rolls December into January
	 * of the next year.
	 */
	public static Date getEndOfMonth(Date curDate){
		Calendar c = Calendar.getInstance();
		c.setTime(getBeginOfMonth(curDate));
		c.add(Calendar.MONTH, 1);
		return c.getTime();
	}
	
	/**
	 * Exclusive end, seven days after getBeginOfWeek.
	 */
	public static Date getEndOfWeek(Date curDate){
		Calendar c = Calendar.getInstance();
		c.setTime(getBeginOfWeek(curDate));
		c.add(Calendar.DATE, 7);
		return c.getTime();
	}
	
	/**
	 * Steps back one hour at a time until the hour of day is a multiple of 3, taking at most two
	 * steps. Minutes, seconds and milliseconds are kept, so 14:25 becomes 12:25 rather than 12:00.
	 */
	public static Date getBeginOfThreeHour(Date curDate){
	     Calendar startOfThreeHour = Calendar.getInstance();
	     startOfThreeHour.setTime(curDate);
	     int cur_hour = startOfThreeHour.get(Calendar.HOUR_OF_DAY);
	     while(cur_hour%3 != 0){
	    	 startOfThreeHour.add(Calendar.HOUR_OF_DAY, -1);
	    	 cur_hour = startOfThreeHour.get(Calendar.HOUR_OF_DAY);
	     }
	     return startOfThreeHour.getTime();
	}
	
	/**
	 * Adds three hours through Calendar, so crossing midnight also moves the date.
	 */
	public static Date addThreeHour(Date curDate){
		 Calendar startOfThreeHour = Calendar.getInstance();
	     startOfThreeHour.setTime(curDate);
	     startOfThreeHour.add(Calendar.HOUR_OF_DAY,3);
	     return startOfThreeHour.getTime();
	}
	
	public static Date getEndOfDay(Date curDate){
		Calendar c = Calendar.getInstance();
		c.setTime(getBeginOfDay(curDate));
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}
	
	/**
	 * Applies the wind chill formula to a Celsius temperature and a wind speed that is given in m/s
	 * despite the parameter name and converted to km/h first; returns °C despite the variable name.
	 * Worked example: 0 °C at 20 km/h gives 13.12 - 11.37 × 20^0.16 ≈ 13.12 - 18.36 ≈ -5.2 °C.
	 * Outside -50 to 18 °C or 4.8 to 100 km/h the plain temperature is returned unchanged.
	 */
	public static double getWindChillValue(float currentTemperatureCelsius, float currentWindVelocityKilometerPerHour){
		double windKilometerPerHour = UnitConverter.convertWindSpeedToUnit(currentWindVelocityKilometerPerHour,UnitConverter.WindSpeedUnit.kilometerPerHour);
		double windChillFahrenheit= 13.12 + 0.6215*currentTemperatureCelsius 
				- 11.37*Math.pow(windKilometerPerHour,0.16) 
				+ 0.3965*currentTemperatureCelsius*Math.pow(windKilometerPerHour,0.16);
		
		double windChillC = currentTemperatureCelsius;
		
		//criteria
		
		if((currentTemperatureCelsius <= 18) && 
				(currentTemperatureCelsius>= -50) && 
				(windKilometerPerHour >= 4.8) && 
				windKilometerPerHour <= 100){
			windChillC = windChillFahrenheit;
		}
		
		return windChillC;
		
	}
	
	/**
	 * Computes (RH/100)^(1/8) × (112 + 0.9 T) + 0.1 T - 112. For 20 °C and 50 %: 0.5^0.125 ≈
	 * 0.917, × 130 ≈ 119.2, then + 2 - 112 ≈ 9.2 °C. At 100 % the result is T itself. The division
	 * is in float because the parameter is a float, so 50 gives 0.5 rather than 0.
	 */
	public static double getDewPointValue(float currentTemperatureCelsius, float currentHumidity_0_100){
		double dewPointC = (Math.pow((currentHumidity_0_100/100), 1/8.0))*(112+(0.9*currentTemperatureCelsius))+(0.1*currentTemperatureCelsius)-112;
		return dewPointC;
	}
	
	/**
	 * Each *WithUnitString joins the number and UnitManager's unit label with one space. Sentinel
	 * values still get the unit appended after "--", "Hi" or "Lo".
	 */
	public static String convertedWindSpeedWithUnitString(float windValue, int approximateDigit){
		return String.format("%s %s", convertedWindSpeedString(windValue, approximateDigit),UnitManager.getInstance().getWindSpeedUnitString());
	}
	
	public static String convertedRainFallWithUnitString(float rainValue, int approximateDigit){
		return String.format("%s %s", convertedRainFallString(rainValue, approximateDigit),UnitManager.getInstance().getRainfallUnitString());
	}
	
	public static String convertedPressureWithUnitString(float abspressureValue, int approximateDigit){
		return String.format("%s %s", convertedPressureString(abspressureValue, approximateDigit),UnitManager.getInstance().getPressureUnitString());
	}
	
	/**
	 * Humidity has no unit setting, so the number is followed directly by a percent sign, as in
	 * "45%".
	 */
	public static String convertedHumidityWithUnitString(float humidityValue, int approximateDigit){
		return String.format("%s%%", convertedHumidityString(humidityValue, approximateDigit));
	}
	
	public static String convertedTemperatureWithUnitString(float temperatureValue, int approximateDigit){
		return String.format("%s %s", convertedTemperatureString(temperatureValue, approximateDigit),UnitManager.getInstance().getTemperatureUnitString());
	}
	
	public static String convertedWindSpeedWithUnitString(float windValue){
		return convertedWindSpeedWithUnitString(windValue, 1);
	}
	
	/**
	 * Inches get two decimals and other rainfall units one, for example 0.12 in against 3.1 mm.
	 */
	public static String convertedRainFallWithUnitString(float rainValue){
		
		RainfallUnit rainfallUnit = UnitManager.getInstance().getRainfallUnit();
		
		if(rainfallUnit == RainfallUnit.inch){
			return convertedRainFallWithUnitString(rainValue,2);
		}else{
			return convertedRainFallWithUnitString(rainValue,1);
		}
	}
	
	/**
	 * Millibars and hectopascals are shown as whole numbers, inches of mercury with two decimals,
	 * and any other pressure unit with one.
	 */
	public static String convertedPressureWithUnitString(float abspressureValue){
		
		UnitConverter.PressureUnit pressureUnit = UnitManager.getInstance().getPressureUnit();
		if((pressureUnit == UnitConverter.PressureUnit.mba) || (pressureUnit == UnitConverter.PressureUnit.hectopascal)){
			return convertedPressureWithUnitString(abspressureValue,0);
		}else if(pressureUnit == UnitConverter.PressureUnit.inchOfMercury){
			return convertedPressureWithUnitString(abspressureValue,2);
		}else{
			return convertedPressureWithUnitString(abspressureValue,1);
		}
	}
	
	public static String convertedHumidityWithUnitString(float humidityValue){
		return convertedHumidityWithUnitString(humidityValue, 0);
	}
	
	public static String convertedTemperatureWithUnitString(float temperatureValue){
		return convertedTemperatureWithUnitString(temperatureValue, 1);
	}

	/**
	 * One decimal place. The Int variant below passes 0 digits, so "%.0f" rounds to a whole
	 * number.
	 */
	public static String convertedTemperatureString(float temperature)
    {
        return convertedTemperatureString(temperature,1);
    }

    public static String convertedTemperatureIntString(float temperature)
    {
        return convertedTemperatureString(temperature,0);
    }
    
    /**
     * Gives the integer part for the large-digit display. The converted value is rounded to tenths
     * and the tenths are then dropped by integer division: 23.46 gives round(234.6) = 235 and 235
     * / 10 = 23, while 23.96 gives 240 / 10 = 24, matching the ".0" tenths digit shown beside it.
     */
    public static String convertedTemperatureIntStringFloor(float temperature)
    {
	    temperature = UnitConverter.getTemperatureValue(temperature);
		// Integer division would turn values between -1 and 0 into "0" and lose the sign.
		// Returning "-0" lets -0.3 display as "-0" followed by ".3".
		if(temperature<0 && temperature>-1) return"-0";
		float x = Math.round(temperature*10)/10;
		
		return ""+(int)x;
    }
    
    /**
     * Sentinels are tested on the raw value before conversion. Otherwise the whole part and the
     * tenths digit come from the same converted value, with the tenths inside two nested small
     * tags, so 23.46 in the display unit renders as 23 followed by a smaller .5.
     */
    public static Spanned convertedTemperatureIntStringWithSmallDecimal(float temperature) {
    	if(temperature == SensorData.INVALID_VALUE || temperature == SensorData.NO_DATA) {
    		return Html.fromHtml("--");
    	} else if (temperature == SensorData.TEMP_HIGH) {
    		return Html.fromHtml("Hi");
		} else if (temperature == SensorData.TEMP_LOW) {
			return Html.fromHtml("Lo");
		} else {
    		String strTemp = convertedTemperatureIntStringFloor(temperature);
        	String strDecimalTemp = convertedTemperatureDecimalStringWithoutUnit(UnitConverter.getTemperatureValue(temperature));
            
        	return Html.fromHtml(strTemp + "<small><small>" + strDecimalTemp + "</small></small>");
    	}
    }

	public static String convertedTemperatureDecimalString(float temperature)
    {
        // The tenths digit comes from the rounded value, and abs lets negatives print their digit:
        // -3.27 gives round(-32.7) = -33, -33 % 10 = -3, shown as ".3". The caller passes a value
        // already in the display unit.
        int approximateDigitValue = Math.abs(Math.round(temperature * 10) % 10);
    	// For a sentinel, only the unit label is returned.
    	String strTemperature = (temperature == SensorData.INVALID_VALUE || temperature == SensorData.NO_DATA) ? "" :  "." + approximateDigitValue;
    	return strTemperature + UnitManager.getInstance().getTemperatureUnitString();
    }

	public static String convertedTemperatureDecimalStringWithoutUnit(float temperature)
    {
        int approximateDigitValue = Math.abs(Math.round(temperature * 10) % 10);
    	// Sentinels give an empty string.
    	String strTemperature = (temperature == SensorData.INVALID_VALUE || temperature == SensorData.NO_DATA) ? "" :  "." + approximateDigitValue;
    	return strTemperature;
    }

	public static String convertedWindSpeedString(float windSpeed)
    {
		return convertedWindSpeedString(windSpeed, 1);
    }

    /**
     * Wind reuses the temperature tenths helper. A converted speed of exactly 0 is shown as "0"
     * with no decimal part.
     */
    public static Spanned convertedWindIntStringWithSmallDecimal(float windspeed) {
        if(windspeed == SensorData.INVALID_VALUE || windspeed == SensorData.NO_DATA) {
            return Html.fromHtml("--");
        } else if (UnitConverter.getWindSpeedValue(windspeed) == 0) {
            return Html.fromHtml("0");
        } else {
            String strTemp = convertedWindSpeedIntString(windspeed);
            String strDecimalTemp = convertedTemperatureDecimalStringWithoutUnit(UnitConverter.getWindSpeedValue(windspeed));

            return Html.fromHtml(strTemp + "<small><small>" + strDecimalTemp + "</small></small>");
        }
    }

	public static String convertedWindSpeedIntString(float windSpeed)
    {
        windSpeed = UnitConverter.getWindSpeedValue(windSpeed);
        // Rounds to tenths and then drops them by integer division: 5.96 gives 60 / 10 = 6 and
        // 5.94 gives 59 / 10 = 5, agreeing with the tenths digit shown beside it.
        int intval = Math.round(windSpeed * 10)/10;
		return Integer.toString(intval);
    }
	
	/**
	 * Inches keep hundredths for the decimal helper, so their whole part is taken from the value
	 * rounded to hundredths; other units use tenths. For example, 1.237 in gives round(123.7) =
	 * 124 and 124 / 100 = 1.
	 */
	public static String convertedRainFallIntString(float rainfall)
    {
        rainfall = UnitConverter.getRainfallValue(rainfall);
        int intval = 0;
		if (UnitManager.getInstance().getRainfallUnit() == RainfallUnit.inch)
			intval = Math.round(rainfall * 100)/100;
        else
			intval = Math.round(rainfall * 10)/10;
		return Integer.toString(intval);
    }

	/**
	 * Chooses the accumulation period from UnitManager's code: 100 hourly, 200 daily, 300 weekly,
	 * 400 monthly, 500 yearly. Any other code keeps the hourly value set before the switch.
	 */
	public static float getRainfall(SensorData currentSensorData) {
		int rainfallSelectedTimeUnit = UnitManager.getInstance().getRainfallMaxMinRecordIntervalUniqueValue();
		float rainfallInchUnitCurrentValue = currentSensorData.hourlyRainfall;
		switch (rainfallSelectedTimeUnit) {
		case 100:
			rainfallInchUnitCurrentValue = currentSensorData.hourlyRainfall;
        	break;
		case 200:
			rainfallInchUnitCurrentValue = currentSensorData.dailyRainfall;
			break;
		case 300:
			rainfallInchUnitCurrentValue = currentSensorData.weeklyRainfall;
			break;		
		case 400:
			rainfallInchUnitCurrentValue = currentSensorData.monthlyRainfall;
			break;
		case 500:
			rainfallInchUnitCurrentValue = currentSensorData.yearlyRainfall;
			break;
		}
		return rainfallInchUnitCurrentValue;
	}
	
	/**
	 * Same layout as the float overload below, fed by the period getRainfall selects. Sentinels
	 * are tested before conversion, and a converted total of 0 shows as "0".
	 */
	public static Spanned convertedRainFallIntStringWithSmallDecimal(SensorData currentSensorData) {
		final float rainfall = getRainfall(currentSensorData);
        if(rainfall == SensorData.INVALID_VALUE || rainfall == SensorData.NO_DATA) {
            return Html.fromHtml("--");
        } else if (UnitConverter.getRainfallValue(rainfall) == 0) {
            return Html.fromHtml("0");
        } else {
            String strTemp = convertedRainFallIntString(rainfall);
            String strDecimalTemp = convertedRainFallDecimalStringWithoutUnit(UnitConverter.getRainfallValue(rainfall));
            
            return Html.fromHtml(strTemp + "<small><small>" + strDecimalTemp + "</small></small>");
        }
    }

	/**
	 * Inches show two decimals and pad a single digit with a zero: 1.05 gives 105 % 100 = 5, shown
	 * as ".05", while 1.24 gives ".24". Other units show one tenths digit, as for temperature.
	 */
	public static String convertedRainFallDecimalStringWithoutUnit(float rainfall)
    {
		UnitManager unitManager = UnitManager.getInstance();
		RainfallUnit rainfallUnit = unitManager.getRainfallUnit();
		
    	String strTemperature = "";
    	if (rainfall == SensorData.INVALID_VALUE || rainfall == SensorData.NO_DATA)
    		strTemperature = "" ;
    	else {
	    	if(rainfallUnit == RainfallUnit.inch) {
	    		final int decimalPlace = Math.abs(Math.round(rainfall * 100) % 100);
				if (decimalPlace > 9)
					strTemperature = "." + decimalPlace;
	            else
	            	strTemperature = ".0" + decimalPlace;
	    	} else {
		    	final int decimalPlace = Math.abs(Math.round(rainfall * 10) % 10);
		    	strTemperature = "." + decimalPlace;
	    	}
    	};

    	return strTemperature;
    }
	
	public static Spanned convertedRainFallIntStringWithSmallDecimal(float rainfall) {
		if(rainfall == SensorData.INVALID_VALUE || rainfall == SensorData.NO_DATA) {
            return Html.fromHtml("--");
        } else if (UnitConverter.getRainfallValue(rainfall) == 0) {
            return Html.fromHtml("0");
        } else {
        	// The value goes on as stored: it is converted first and rounded to the display unit's
        	// precision after, as in the SensorData form above.
            String strTemp = convertedRainFallIntString(rainfall);
            String strDecimalTemp = convertedRainFallDecimalStringWithoutUnit(UnitConverter.getRainfallValue(rainfall));
            
            return Html.fromHtml(strTemp + "<small><small>" + strDecimalTemp + "</small></small>");

        }
	}

	/**
	 * Two decimals for inches and one otherwise, matching convertedRainFallWithUnitString.
	 */
	public static String convertedRainFallString(float rain)
    {
		UnitManager unitManager = UnitManager.getInstance();
		RainfallUnit rainfallUnit = unitManager.getRainfallUnit();
		if(rainfallUnit == RainfallUnit.inch) {
			return convertedRainFallString(rain, 2);
		} else {
			return convertedRainFallString(rain, 1);
		}
	}

	/**
	 * Uses sixteen 22.5-degree sectors centred on each compass point. Adding 0.5 before truncating
	 * rounds to the nearest sector, and % 16 folds the top back to N: 100 gives 4.44 + 0.5 = 4.94,
	 * index 4, "E"; 350 gives 16.06, index 16 % 16 = 0, "N".
	 */
	public static String convertedWindAngleToDirection(int degree)
	{
		if(degree == SensorData.INVALID_VALUE || degree == SensorData.NO_DATA) {
			return "--";
		}
		
		List<String> directions = Arrays.asList("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW");
		
		int val=(int)((degree/22.5f)+.5f);
		return directions.get(val % 16);
	}

	/**
	 * Maps a weather code to its drawable resource id; unknown codes fall back to the sunny icon.
	 */
	public static int convertedWeatherString(int weather) {
        switch (weather)
        {
	        case SensorData.WEATHER_SUNNY:
	            return R.drawable.weather_sunny;
	
	        case SensorData.WEATHER_PARTLY_CLOUDY:
	            return R.drawable.weather_partly_cloudy;
	
	        case SensorData.WEATHER_CLOUDY:
	            return R.drawable.weather_cloudy;
	
	        case SensorData.WEATHER_RAIN:
	            return R.drawable.weather_rainny;

	        case SensorData.WEATHER_STORM:
	            return R.drawable.weather_stormy;
	
	        default:
	            return R.drawable.weather_sunny;
        }
	}
	
	/**
	 * Same mapping using the share icon set, also defaulting to sunny for unknown codes.
	 */
	public static int convertedShareWeatherString(int weather) {
        switch (weather)
        {
	        case SensorData.WEATHER_SUNNY:
	            return R.drawable.share_sunny_icon;
	
	        case SensorData.WEATHER_PARTLY_CLOUDY:
	            return R.drawable.share_partlycloudy_icon;
	
	        case SensorData.WEATHER_CLOUDY:
	            return R.drawable.share_cloudy_icon;
	
	        case SensorData.WEATHER_RAIN:
	            return R.drawable.share_rainy_icon;

	        case SensorData.WEATHER_STORM:
	            return R.drawable.share_storm_icon;
	
	        default:
	            return R.drawable.share_sunny_icon;
        }
	}

	public static String convertedPressureString(float pressure)
    {
    	UnitManager unitManager = UnitManager.getInstance();
        PressureUnit pUnit = unitManager.getPressureUnit();
        if ((pUnit == PressureUnit.mba) || (pUnit == PressureUnit.hectopascal))
        {
            return convertedPressureString(pressure, 0);
        }
        else if (pUnit == PressureUnit.inchOfMercury)
        {
            return convertedPressureString(pressure, 2);
        }
        else
        {
            return convertedPressureString(pressure, 1);
        }
	}

	/**
	 * Picks absolute or relative pressure by the user's setting, then applies the unit-dependent
	 * precision of convertedPressureString(float).
	 */
	public static String convertedPressureString(SensorData currentSensorData) {
		UnitManager unitManager = UnitManager.getInstance();
		PressureStateUnit presssureState = unitManager.getPressureStateUnit();
		
		float pressure = 0;
		if(presssureState == PressureStateUnit.abs){
			 pressure = currentSensorData.absolutePressure;
		}else {
			pressure = currentSensorData.getRelPressure();
		}
		
		return convertedPressureString(pressure);
	}
	
	public static String convertedHumidityString(float humidity)
    {
		return convertedHumidityString(humidity, 0);
	}
	
    /**
     * Converts to the display unit first, so the sentinel checks in convertedString compare the
     * converted value.
     */
    public static String convertedTemperatureString(float temperature, int approximateDigits)
    {
    	temperature = UnitConverter.getTemperatureValue(temperature);
        return convertedString(temperature, approximateDigits);
    }

	public static String convertedWindSpeedString(float windSpeed, int approximateDigits)
    {
        windSpeed = UnitConverter.getWindSpeedValue(windSpeed);
		if (windSpeed == 0f) return "0";
		return convertedString(windSpeed, approximateDigits);
    }

    public static String convertedRainFallString(float rain, int approximateDigits)
    {
		rain = UnitConverter.getRainfallValue(rain);
		return convertedString(rain, approximateDigits);
    }

	public static String convertedPressureString(float abspressure, int approximateDigits)
    {
        abspressure = UnitConverter.getPressureValue(abspressure);
		return convertedString(abspressure, approximateDigits);
    }

	/**
	 * Humidity is formatted as given, with no unit conversion.
	 */
	public static String convertedHumidityString(float humidityValue, int approximateDigits) {
		return convertedString(humidityValue, approximateDigits);
	}

	/**
	 * Shared formatter. INVALID_VALUE and NO_DATA give "--"; TEMP_HIGH and TEMP_LOW give "Hi" and
	 * "Lo" whatever the quantity; exactly 0 gives "0" with no decimals. Anything else is printed
	 * with approximateDigits decimals, so 12.345 with 1 gives "12.3". String.format uses the
	 * default locale, so some locales print a comma as the decimal mark.
	 */
	private static String convertedString(float value, int approximateDigits) {
		String result;
		
		if((value != SensorData.INVALID_VALUE) && (value != SensorData.NO_DATA))
		{
			if (value == SensorData.TEMP_HIGH) {
				return "Hi";
			} else if (value == SensorData.TEMP_LOW) {
				return "Lo";
			} else {
				String format = "%." + approximateDigits + "f";
				if (value == 0) {
					result = "0";
				} else {
					result = String.format(format, value);
				}
			}
		}
		else
		{
			result = "--";
		}

		return result;
	}
	
	/**
	 * Reads five BCD bytes from bytes[fromIndex, toIndex): years after 2000, month 1 to 12, day,
	 * hour and minute. Each byte's high nibble is the tens digit and its low nibble the units, so
	 * 0x15 reads as 15. The range must hold at least five bytes. Seconds and milliseconds are not
	 * set, so they keep the values of the moment Calendar.getInstance() ran, in the default time
	 * zone.
	 */
	public static long timeStampFromNotification(byte bytes[], int fromIndex, int toIndex) {
		byte[] timeBytes = Arrays.copyOfRange(bytes, fromIndex, toIndex);
		Calendar c = Calendar.getInstance();
		int[] timeArray = new int[5];
		for (int i = 0; i < timeArray.length; i++) {
			int time = 10 * ((timeBytes[i] & 0xf0)>>4) + (timeBytes[i] & 0x0f);
			timeArray[i] = time;
		}

		c.set(Calendar.YEAR, 2000 + timeArray[0]);
		// Calendar months count from 0, so the month is shifted down by one.
		c.set(Calendar.MONTH, timeArray[1] - 1);
		c.set(Calendar.DAY_OF_MONTH, timeArray[2]);
		c.set(Calendar.HOUR_OF_DAY, timeArray[3]);
		c.set(Calendar.MINUTE, timeArray[4]);

		return c.getTime().getTime();
	}
	
	/**
	 * Packs a value from 0 to 99 as two decimal digits in one byte: 47 gives tens 4 shifted into
	 * the high nibble plus 7, which is 0x47. Each nibble is expected to hold a single digit.
	 */
	public static byte intToBCDByte(int i){
		int ten = i/10;
		int dec = i%10;
		byte result = (byte) ((ten<<4)+dec);
		return result;
	}
	
	/**
	 * Inverse of intToBCDByte. Masking with 0xf0 before shifting avoids sign extension, so 0x99
	 * reads as 99 rather than a negative number.
	 */
	public static int BCDByteToInt(byte b){
		int ten = (b&0xf0) >> 4;
		int dec = b&0x0f;
		return ten*10 + dec;
	}
	
	/**
	 * Expects exactly two bytes, the first holding the hundreds pair: {0x12, 0x34} gives 12 × 100
	 * + 34 = 1234. A null array or any other length throws IllegalArgumentException.
	 */
	public static int doubleBCDToInt(byte bytes[]){
		if(bytes==null ||bytes.length!=2){
			throw new IllegalArgumentException("this function is used with 2 BCD bytes"); 
		}
		int hundred = BCDByteToInt(bytes[0])*100;
		int dec = BCDByteToInt(bytes[1]);
		return hundred+dec;
	}
	
}
