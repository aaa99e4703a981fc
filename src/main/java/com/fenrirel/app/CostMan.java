/*
 * Derives a pair of amount strings for a transaction code from its DBHelper pricing plan and the
 * stored UserPricingPlanOption. Each method starts from [amount, amount] and reads plan[1] as the
 * mode: mode 1 multiplies or divides by plan[2], and mode 3 adds or subtracts it. The option
 * decides which element changes. GetOrgCost's option 1 behaves like GetCost's option 2, and the
 * reverse. A missing plan or a parse failure returns the pair unchanged.
 */
package com.fenrirel.app;

import android.content.Context;

public class CostMan {

    /**
     * Every call replaces this with a new DBHelper, and all callers share it.
     */
    static DBHelper DB;
    /**
     * Codes checked by isContain by exact string match, so "3" is found but "03" is not.
     */
    static String[] Trans = {"11", "12", "3", "5", "13", "14", "32", "33", "34", "38", "54"};

    private static boolean isContain(String trans) {
        String[] tr = Trans;

        for (String s : tr) {
            if (s.equals(trans))
                return true;
        }
        return false;
    }

    public static String[] GetCost(Context ctx, String amount, String trans) {
        DB = new DBHelper(ctx);
        // Both elements start as the input, so a null plan or an exception yields the amount
        // twice.
        String[] ret = new String[]{amount, amount};
        try {

            String[] plan = DB.GetPlan(trans);
            if (plan == null)
                return ret;

            // Every parse happens before the switch, so any failure reaches the catch while ret is
            // still untouched.
            Double percent = Double.parseDouble(plan[2]);
            int cal = Integer.parseInt(plan[1]);
            double baseAMT = Double.parseDouble(amount);

            // Option "0", or an option with no case below, leaves both elements as amount.
            String useroptions = DB.GetServiceMinmums("UserPricingPlanOption","0");

            switch (useroptions) {
                case "0":
                    ret[0] = amount;
                    ret[1] = amount;
                    break;
                // Option 1 keeps ret[0] and lowers ret[1], rounding down. For amount "100" and
                // value 5, mode 3 gives "95.0", and for value 2, mode 1 gives "50.0". Any other
                // mode still reformats the amount, so "100" becomes "100.0".
                case "1":
                {
                    ret[0] = amount;
                    switch (cal) {
                        case 1:
                            baseAMT = baseAMT / percent;
                            break;
                        case 3:
                            baseAMT = baseAMT - percent;
                            break;
                    }
                    ret[1] = String.valueOf(Math.floor(baseAMT));
                    break;
                }
                // Option 2 keeps ret[1] and raises ret[0], rounding up; with the same inputs,
                // ret[0] becomes "105.0" for mode 3 and "200.0" for mode 1.
                case "2":
                {
                    ret[1] = amount;
                    switch (cal) {
                        case 1:
                            baseAMT = baseAMT * percent;
                            break;
                        case 3:
                            baseAMT = baseAMT + percent;
                            break;
                    }
                    ret[0] = String.valueOf(Math.ceil(baseAMT));
                    break;
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

        return ret;
    }

    /**
     * Works the same as the three-argument GetCost, except that both = true forces option 2
     * whatever the stored setting is.
     */
    public static String[] GetCost(Context ctx, String amount, String trans, boolean both) {
        DB = new DBHelper(ctx);
        String[] ret = new String[]{amount, amount};
        try {

            String[] plan = DB.GetPlan(trans);
            if (plan == null)
                return ret;

            Double percent = Double.parseDouble(plan[2]);
            int cal = Integer.parseInt(plan[1]);
            double baseAMT = Double.parseDouble(amount);

            String useroptions = both ? "2" : DB.GetServiceMinmums("UserPricingPlanOption","0");

            switch (useroptions) {
                case "0":
                    ret[0] = amount;
                    ret[1] = amount;
                    break;
                case "1":
                {
                    ret[0] = amount;
                    switch (cal) {
                        case 1:
                            baseAMT = baseAMT / percent;
                            break;
                        case 3:
                            baseAMT = baseAMT - percent;
                            break;
                    }
                    ret[1] = String.valueOf(Math.floor(baseAMT));
                    break;
                }
                case "2":
                {
                    ret[1] = amount;
                    switch (cal) {
                        case 1:
                            baseAMT = baseAMT * percent;
                            break;
                        case 3:
                            baseAMT = baseAMT + percent;
                            break;
                    }
                    ret[0] = String.valueOf(Math.ceil(baseAMT));
                    break;
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

        return ret;
    }

    /**
     * For amount "100", mode 3 and value 5, option 1 gives ["105.0", "100"] and option 2 gives
     * ["100", "95.0"].
     */
    public static String[] GetOrgCost(Context ctx, String amount, String trans) {
        DB = new DBHelper(ctx);
        String[] ret = new String[]{amount, amount};
        try {

            String[] plan = DB.GetPlan(trans);
            if (plan == null)
                return ret;

            Double percent = Double.parseDouble(plan[2]);
            int cal = Integer.parseInt(plan[1]);
            double baseAMT = Double.parseDouble(amount);

            String useroptions = DB.GetServiceMinmums("UserPricingPlanOption","0");

            switch (useroptions) {
                case "0":
                {
                    ret[0] = amount;
                    ret[1] = amount;
                    break;
                }
                case "1": {
                    ret[1] = amount;
                    switch (cal) {
                        case 1:
                            baseAMT = baseAMT * percent;
                            break;
                        case 3:
                            baseAMT = baseAMT + percent;
                            break;
                    }
                    ret[0] = String.valueOf(Math.ceil(baseAMT));
                    break;
                }
                case "2": {
                    ret[0] = amount;
                    switch (cal) {
                        case 1:
                            baseAMT = baseAMT / percent;
                            break;
                        case 3:
                            baseAMT = baseAMT - percent;
                            break;
                    }
                    ret[1] = String.valueOf(Math.floor(baseAMT));
                    break;
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

        return ret;
    }
}
