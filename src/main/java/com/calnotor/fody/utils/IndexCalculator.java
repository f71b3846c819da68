/*
 * Maps a wind speed reading to one of thirteen ordered wind-force levels or to a No_Data level,
 * each with an upper-case label. getBeaufortIndexFromWindSpeed picks the level by ascending
 * thresholds, and each level's position in the enum doubles as its numeric index.
 */
package com.calnotor.fody.utils;

import com.calnotor.fody.model.SensorData;

public class IndexCalculator {

   /**
    * Declaration order matters: getIndexValue and getValue return ordinal, so inserting or
    * reordering constants changes every index, and No_Data must stay last to keep Calm to
    * Hurricane_Force at 0 to 12.
    */
   public enum BeaufortIndex {
      Calm {
         @Override
         public String getDescription() {
            return "CALM";
         }
      },
      Light_Air {
         @Override
         public String getDescription() {
            return "LIGHT AIR";
         }
      },
      Light_Breeze {
         @Override
         public String getDescription() {
            return "LIGHT BREEZE";
         }
      },
      Gentle_Breeze {
         @Override
         public String getDescription() {
            return "GENTLE BREEZE";
         }
      },
      Moderate_Breeze {
         @Override
         public String getDescription() {
            return "MODERATE BREEZE";
         }
      },
      Fresh_Breeze {
         @Override
         public String getDescription() {
            return "FRESH BREEZE";
         }
      },
      Strong_Breeze {
         @Override
         public String getDescription() {
            return "STRONG BREEZE";
         }
      },
      High_Wind {
         @Override
         public String getDescription() {
            return "HIGH WIND";
         }
      },
      Gale {
         @Override
         public String getDescription() {
            return "GALE";
         }
      },
      Strong_Gale {
         @Override
         public String getDescription() {
            return "STRONG GALE";
         }
      },
      Storm {
         @Override
         public String getDescription() {
            return "STORM";
         }
      },
      Violent_Storm {
         @Override
         public String getDescription() {
            return "VIOLENT STORM";
         }
      },
      Hurricane_Force {
         @Override
         public String getDescription() {
            return "HURRICANE FORCE";
         }
      },
      /**
       * Has ordinal 13 and an empty description; getValue shows it as "--" rather than a number.
       */
      No_Data {
         @Override
         public String getDescription() {
            return "";
         }
      };

      public abstract String getDescription();

      public int getIndexValue() {
         return this.ordinal();
      }

      /**
       * Text form of the index; for example, Gentle_Breeze gives "3".
       */
      public String getValue() {
         return (this == No_Data) ? "--" : Integer.toString(this.ordinal());
      }

      /**
       * Each threshold is an exclusive upper bound, checked in ascending order. For example, 5.0
       * fails 0.3, 1.5 and 3.4, then passes 5.4 and returns Gentle_Breeze, while exactly 5.4 moves
       * on to Moderate_Breeze.
       */
      public static BeaufortIndex getBeaufortIndexFromWindSpeed(float windspeed) {
         // Readings at or below SensorData.INVALID_VALUE give No_Data, and any value from 32.6 up
         // falls through to Hurricane_Force.
         if (windspeed <= SensorData.INVALID_VALUE)
            return No_Data;
         else if (windspeed < 0.3F)
            return Calm;
         else if (windspeed < 1.5F)
            return Light_Air;
         else if (windspeed < 3.4F)
            return Light_Breeze;
         else if (windspeed < 5.4F)
            return Gentle_Breeze;
         else if (windspeed < 7.9F)
            return Moderate_Breeze;
         else if (windspeed < 10.7F)
            return Fresh_Breeze;
         else if (windspeed < 13.8F)
            return Strong_Breeze;
         else if (windspeed < 17.1F)
            return High_Wind;
         else if (windspeed < 20.7F)
            return Gale;
         else if (windspeed < 24.4F)
            return Strong_Gale;
         else if (windspeed < 28.4F)
            return Storm;
         else if (windspeed < 32.6F)
            return Violent_Storm;
         else
            return Hurricane_Force;
      }
   }
}
