/*
 * Builds, once when the class is initialized, an int table indexed by DashFeature ordinal, so a
 * switch can turn a constant into a case number with one array read. Each of the twelve
 * assignments sits in its own try that swallows NoSuchFieldError: if a named constant no longer
 * exists at run time, only its slot stays 0 and all later slots are still filled.
 */
package unnamed;

import cc.mibevo.dashforge.DashFeature;

/**
 * Switch table for DashFeature: each slot at a constant's ordinal holds that constant's case
 * number, 1 to 12. Any constant left unset keeps 0, which matches no case.
 */
public abstract class DashScreenSwitchMap {
   /**
    * Sized from the enum present at run time, so the ordinal of a constant the table does not name
    * still indexes inside the array and reads 0.
    */
   public static final int[] $SwitchMap$cc$mibevo$dashforge$DashScreen = new int[DashFeature.values().length];

   static {
      try {
         $SwitchMap$cc$mibevo$dashforge$DashScreen[DashFeature.TUNING.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$cc$mibevo$dashforge$DashScreen[DashFeature.OFFLINE_TUNING.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$cc$mibevo$dashforge$DashScreen[DashFeature.NAVIGATION.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$cc$mibevo$dashforge$DashScreen[DashFeature.DASH_IMPORT.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$cc$mibevo$dashforge$DashScreen[DashFeature.PERF_METER.ordinal()] = 5;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$cc$mibevo$dashforge$DashScreen[DashFeature.DYNO.ordinal()] = 6;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$cc$mibevo$dashforge$DashScreen[DashFeature.DASH_MAP.ordinal()] = 7;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$cc$mibevo$dashforge$DashScreen[DashFeature.VE_AUTOTUNE.ordinal()] = 8;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$cc$mibevo$dashforge$DashScreen[DashFeature.LAP_TIMER.ordinal()] = 9;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$cc$mibevo$dashforge$DashScreen[DashFeature.TUNE_IMPORT.ordinal()] = 10;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$cc$mibevo$dashforge$DashScreen[DashFeature.QUICK_TUNE.ordinal()] = 11;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$cc$mibevo$dashforge$DashScreen[DashFeature.OUTPUT_TESTS.ordinal()] = 12;
      } catch (NoSuchFieldError e) {
      }

   }
}
