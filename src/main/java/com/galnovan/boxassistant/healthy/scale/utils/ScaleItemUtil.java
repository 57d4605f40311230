/*
 * Grades body-composition readings from a scale into short Chinese labels. Each public scale
 * method picks thresholds from the gender byte and, for some measures, the age band, then returns
 * a label, falling back to "--" when no range matches. Alongside the label, most methods store a
 * pointer drawable id in a public static field, so a caller must read that field right after the
 * matching call, before another evaluation overwrites it. All state is static and shared by every
 * caller.
 */
package com.galnovan.boxassistant.healthy.scale.utils;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;

/**
 * 体脂秤各项指标的评估
 */
public class ScaleItemUtil {

    /**
     * Pointer drawable ids left by the latest call of each evaluation; 0 after a reset means no
     * range matched.
     */
    public static int fatDrawable = 0;
    public static int muscleDrawable = 0;
    public static int calorDrawable = 0;
    private static int BOY = 0;
    /**
     * Gender bytes are compared only against GIRL, so any value other than 1 gets the male
     * thresholds.
     */
    private static int GIRL = 1;
    public static int waterDrawable = 0;
    public static int boneDrawable = 0;
    public static int vMuscleDrawable = 0;
    /**
     * 脂肪
     * @param bloodFat
     * @param age
     * @param gender
     * @return
     */
    public static String scaleFatResult(float bloodFat, int age, byte gender) {
        String result = "--";
        fatDrawable = 0;
        ALog.i("scaleFatResult gender" + gender);
        // Base thresholds for the youngest band, shifted up per age band below; for example a
        // woman of 25 gets 12.4, 18 and 22.06, so a reading of 20 lands in the third band.
        float low = (gender == GIRL) ? 12 : 15;
        float midl = (gender == GIRL) ? 17 : 22;
        float midh = (gender == GIRL) ? 22 : 26.4f;
        // Ages of 10 or less or above 99 match no band, leaving "--" and the drawable reset to 0.
        if (age > 10 && age <= 17) {
            result = getFatResult(bloodFat, low, midl, midh);
        } else if (age >= 18 && age <= 30) {
            result = getFatResult(bloodFat, low + 0.4f, midl + 1, midh + 0.06f);
        } else if (age >= 31 && age <= 40) {
            result = getFatResult(bloodFat, low + 1, midl + 1.4f, midh + 0.4f);
        } else if (age >= 41 && age <= 60) {
            result = getFatResult(bloodFat, low + 1.4f, midl + 2, midh + 0.6f);
        } else if (age >= 61 && age <= 99) {
            result = getFatResult(bloodFat, low + 2, midl + 2.4f, midh + 0.4f);
        }
        return result;
    }

    static String getFatResult(float bloodFat, float low, float midl, float high) {
        fatDrawable = 0;
        String result = "--";
        // Each band includes its upper bound, so a reading equal to low counts as the first band;
        // readings under 3 or over 50 match nothing and return "--".
        if (bloodFat >= 3 && bloodFat <= low) { // 下限到低
            result = "偏瘦";
            fatDrawable = R.drawable.shapehthinypointer;
        } else if (bloodFat > low && bloodFat <= midl) { // 低到中
            result = "正常";
            fatDrawable = R.drawable.shapehealthypointer;
        } else if (bloodFat > midl && bloodFat <= high) { // 中到高
            result = "偏胖";
            fatDrawable = R.drawable.shapefatypointer;
        } else if (bloodFat > high && bloodFat <= 50) { // 高到上限
            result = "肥胖";
            fatDrawable = R.drawable.shapefatypointer;
        }

        return result;
    }

    /**
     * 水分
     * 
     * @param waterContent
     * @param age
     * @param gender
     * @return
     */
    public static String scaleWaterResult(float waterContent, int age, byte gender) {
        String result = "--";
        ALog.i("scaleWaterResult gender" + gender);
        // Water thresholds fall by 0.5 per age band; for a man of 45 they become 55.5 and 60.5, so
        // 61 is in the high band, which ends at 68.5.
        float low = (gender == GIRL) ? 54 : 57;
        float high = (gender == GIRL) ? 60 : 62;
        if (age >= 10 && age <= 17) {
            result = getWaterResult(waterContent, low, high);
        } else if (age > 17 && age <= 30) {
            result = getWaterResult(waterContent, low - 0.5f, high - 0.5f);
        } else if (age > 30 && age <= 40) {
            result = getWaterResult(waterContent, low - 1  , high - 1);
        } else if (age > 40 && age <= 60) {
            result = getWaterResult(waterContent, low - 1.5f, high - 1.5f);
        } else if (age > 60 && age <= 99) {
            result = getWaterResult(waterContent, low - 2, high - 2);
        }
        return result;
    }

    static String getWaterResult(float waterContent, float low, float high) {
        String result = "--";
        waterDrawable = 0;
        ALog.i("getWaterResult--:" + waterContent);
        // Negative readings and readings above high plus 8 return "--" with the drawable at 0.
        if (waterContent <= low && waterContent >= 0) {
            result = "偏低";
            waterDrawable = R.drawable.shapehthinypointer;  
        } else if (waterContent > low && waterContent <= high) {
            result = "正常";
            waterDrawable = R.drawable.shapehealthypointer;
        } else if (waterContent > high && waterContent <= (high + 8)) {// 中到高
            result = "偏高";
            waterDrawable = R.drawable.shapefatypointer;
        }
        return result;
    }

    /**
     * 内脏脂肪
     */
    public static String scalevMuscleResult(float vmuscleContent) {
        String result = "--";
        vMuscleDrawable = 0;
        // Visceral fat uses fixed bounds with no age or gender input: 0 to 9, above 9 to 14, and
        // above 14.
        if (vmuscleContent <= 9 && vmuscleContent >= 0) {
            result = "正常";
            vMuscleDrawable = R.drawable.shapehealthypointer; 
        } else if (vmuscleContent > 9 && vmuscleContent <= 14) {
            result = "偏高";
            vMuscleDrawable = R.drawable.shapefatypointer;
        } else if (vmuscleContent > 14) {// 中到高
            result = "过高";
            vMuscleDrawable = R.drawable.shapefatypointer;
        }
        return result;
    }

    /**
     * 肌肉
     */
    public static String scaleMuscleResult(float muscleContent, byte gender) {
        String result = "--";
        muscleDrawable = 0;
        ALog.i("scaleMuscleResult gender" + gender);
        // Muscle bands have no floor, so any low or negative value is the first band; only NaN,
        // failing every comparison, returns "--".
        if (gender == GIRL) {
            if (muscleContent <= 25) {
                result = "偏低";
                muscleDrawable = R.drawable.shapehthinypointer;
            } else if (muscleContent > 25 && muscleContent <= 27) {
                result = "正常";
                muscleDrawable = R.drawable.shapehealthypointer;
            } else if (muscleContent > 27 && muscleContent <= 29) {// 中到高
                result = "偏高";
                muscleDrawable = R.drawable.shapefatypointer;
            } else if (muscleContent > 29) {// 中到高
                result = "过高";
                muscleDrawable = R.drawable.shapefatypointer;
            }
        } else {
            if (muscleContent <= 30) {
                result = "偏低";
                muscleDrawable = R.drawable.shapehthinypointer;
            } else if (muscleContent > 30 && muscleContent <= 34) {
                result = "正常";
                muscleDrawable = R.drawable.shapehealthypointer;
            } else if (muscleContent > 34 && muscleContent <= 38) {// 中到高
                result = "偏高";
                muscleDrawable = R.drawable.shapefatypointer;
            } else if (muscleContent > 38) {// 中到高
                result = "过高";
                muscleDrawable = R.drawable.shapefatypointer;
            }
        }
        return result;
    }

    /**
     * 骨量
     */
    public static String scaleBoneResult(float boneContent, int age, byte gender) {
        String result = "--";
        muscleDrawable = 0;
        ALog.i("scaleMuscleResult gender" + gender);
        if (gender == GIRL) {
            // The float reading is widened to double for these comparisons, so 1.9f, slightly
            // below the double 1.9, counts as low.
            if (boneContent < 1.9) {
                result = "偏低";
                boneDrawable = R.drawable.shapehthinypointer;
            } else if (boneContent >= 1.9 && boneContent <= 3) {
                result = "正常";
                boneDrawable = R.drawable.shapehealthypointer;
            } else if (boneContent > 3) {// 中到高
                result = "偏高";
                boneDrawable = R.drawable.shapefatypointer;
            }
        } else {
            if (boneContent < 2.4) {
                result = "偏低";
                boneDrawable = R.drawable.shapehthinypointer;
            } else if (boneContent > 2.3 && boneContent <= 4.2) {
                result = "正常";
                boneDrawable = R.drawable.shapehealthypointer;
            } else if (boneContent > 4.2) {// 中到高
                result = "偏高";
                boneDrawable = R.drawable.shapefatypointer;
            }
        }
        return result;
    }

    /**
     * 卡路里
     */
    public static String scaleCarResult(float carContent, int age, byte gender) {
        String result = "--";
        calorDrawable = 0;
        // Each age band has a reference value; the label says low or over, followed by the
        // deviation divided by the reference, rounded. For age 10 and 2400, |2400 - 1180| / 1180
        // is about 1.03, giving "超出:1"; ages of 0 or less return "--".
        if (age >= 1 && age <= 2) { 
            result = (carContent <= 700 ? "偏低:" : "超出:") + Math.round(Math.abs(carContent - 700) / 700);
        } else if (age >= 3 && age <= 5) {
            result = (carContent <= 860 ? "偏低:" : "超出:") + Math.round(Math.abs(carContent - 860) / 860);
        } else if (age >= 6 && age <= 8) {
            result = (carContent <= 1000 ? "偏低:" : "超出:") + Math.round(Math.abs(carContent - 1000) / 1000);
        } else if (age >= 9 && age <= 11) {
            result = (carContent <= 1180 ? "偏低:" : "超出:") + Math.round(Math.abs(carContent - 1180) / 1180);
        } else if (age >= 12 && age <= 14) {
            result = (carContent <= 1340 ? "偏低:" : "超出:") + Math.round(Math.abs(carContent - 1340) / 1340);
        } else if (age >= 15 && age <= 17) {
            result = (carContent <= 1300 ? "偏低:" : "超出:") + Math.round(Math.abs(carContent - 1300) / 1300);
        } else if (age >= 18 && age <= 29) {
            // Dividing by a double and casting the rounded long to float makes these bands print
            // with a decimal, so age 25 and 1500 gives 290 / 1210 ≈ 0.24, rounded to 0 and printed
            // as "超出:0.0".
            result = (carContent <= 1210 ? "偏低:" : "超出:") + (float) Math.round(Math.abs(carContent - 1210) / 1210.0);
        } else if (age >= 30 && age <= 49) {
            result = (carContent <= 1170 ? "偏低:" : "超出:") + (float) Math.round(Math.abs(carContent - 1170) / 1170.0);
        } else if (age >= 50 && age <= 69) {
            result = (carContent <= 1110 ? "偏低:" : "超出:") + (float) Math.round(Math.abs(carContent - 1110) / 1110.0);
        } else if (age >= 70) {
            // This band divides by a double but keeps the long, printing a whole number like the
            // younger bands.
            result = (carContent <= 1010 ? "偏低:" : "超出:") + Math.round(Math.abs(carContent - 1010) / 1010.0);
        }
        ALog.i("scaleCarResult age" + age + "result:" + result);
        return result;
    }

}
