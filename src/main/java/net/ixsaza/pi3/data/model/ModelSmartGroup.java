package net.ixsaza.pi3.data.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOTask;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Smart group model-specific data and methods
 * 
 */
public class ModelSmartGroup {
    public static final String PREDICATE_TYPE_AND = "AND";

    public static final String PREDICATE_TYPE_OR = "OR";

    /**
     * Stored token for today. Relative values are "{{", a sign, a count, "day" or "wek", then
     * "}}", as intervalToString builds them, e.g. "{{-3day}}".
     */
    private static final String INTERVAL_TODAY = "{{+0day}}";

    public static final String OPERATOR_EQUAL = "==";

    public static final String OPERATOR_LIKE = "like";

    public static final String OPERATOR_MATCHES = "matches";

    public static final String OPERATOR_LESS = "<";

    public static final String OPERATOR_LE = "<=";

    public static final String OPERATOR_GREATER = ">";

    public static final String OPERATOR_GE = ">=";

    public static final String OPERATOR_IN = "in";

    public static final String OPERATOR_BETWEEN = "between";

    public static final String OPERATOR_NE = "!=";

    public static final String OPERATOR_BEGINS = "[=";

    public static final String OPERATOR_ENDS = "=]";

    public static final String OPERATOR_CONTAINS = "[=...=]";

    /**
     * This operator and the ones below it exist only in the editor. editFinish turns them into
     * "==", "<", "<=", ">", ">=" or "between" with relative values, and formatOperator rejects
     * them.
     */
    public static final String OPERATOR_TODAY = "=={{0day}}";

    public static final String OPERATOR_BEFORE_TODAY = "<{{0day}}";

    public static final String OPERATOR_ON_OR_BEFORE_TODAY = "<={{0day}}";

    public static final String OPERATOR_AFTER_TODAY = ">{{0day}}";

    public static final String OPERATOR_ON_OR_AFTER_TODAY = ">={{0day}}";

    public static final String OPERATOR_IS_WITHIN_THE_NEXT = "between+";

    public static final String OPERATOR_WAS_WITHIN_THE_LAST = "between-";

    public static final String OPERATOR_IS_IN_EXACTLY = "==+";

    public static final String OPERATOR_WAS_EXACTLY = "==-";

    public static final String OPERATOR_NOT_SET = "==0";

    public static final String JSON_COMPOUND_PREDICATE = "compoundPredicate";

    public static final String JSON_COMPARISON_PREDICATE = "comparisonPredicate";

    public static final String JSON_LEFT_EXPR = "leftExpr";

    public static final String JSON_OPERATOR = "operator";

    public static final String JSON_RIGHT_EXPR = "rightExpr";

    public static final String JSON_TYPE = "type";

    public static final String JSON_SUB_PREDICATES = "subPredicates";

    /**
     * Placeholder written into filter selections wherever a relative date is compared.
     */
    public static final String JD_TODAY = "%JD_TODAY%";

    /** Server field names */
    public static final String FIELD_TITLE = "title";

    public static final String FIELD_COMP_DATE = "compDate";

    public static final String FIELD_START_DATE = "startDate";

    public static final String FIELD_DUE_DATE = "dueDate";

    public static final String FIELD_CREATED_DATE = "createdDate";

    public static final String FIELD_ACTION = "action";

    public static final String FIELD_PRIORITY = "priority";

    public static final String FIELD_FLAGGED = "flagged";

    public static final String FIELD_COMPLETE = "complete";

    public static final String FIELD_PROJECT = "project";

    public static final String FIELD_CONTEXT = "context";

    /** What fields are available to search? */
    public static final String[] FIELDS = new String[] { FIELD_TITLE, FIELD_COMP_DATE,
            FIELD_START_DATE, FIELD_DUE_DATE, FIELD_CREATED_DATE, FIELD_ACTION, FIELD_PRIORITY,
            FIELD_FLAGGED, FIELD_COMPLETE, FIELD_PROJECT, FIELD_CONTEXT };

    /**
     * Local column names for server fields. Should be the same order as {@link #FIELDS}.
     */
    public static final String[] LOCAL_FIELDS_TODAY = new String[] { "title",
            "completedDay", "startDay",
            "endDay", "created_day", "action",
            "importance", "starred",
            "progress", "folderId",
            "contextId" };

    /**
     * Absolute dates are compared against these columns, relative dates against
     * LOCAL_FIELDS_TODAY. Both arrays are indexed by position in FIELDS.
     */
    public static final String[] LOCAL_FIELDS = new String[] { "title",
            "completed", "startDate",
            "endDate", "createdDate", "action",
            "importance", "starred",
            "progress", "folderId",
            "contextId" };

    /**
     * Resource IDs for server field titles. Should be the same order as {@link #FIELDS}.
     */
    public static final int[] FIELD_LABELS = new int[] { R.string.label_sg_title,
            R.string.label_sg_completed_date, R.string.label_sg_start_date,
            R.string.label_sg_due_date, R.string.label_sg_created_date, R.string.label_sg_action,
            R.string.label_sg_importance, R.string.label_sg_starred, R.string.label_sg_progress,
            R.string.label_sg_folder, R.string.label_sg_context };

    /** Possible attribute types */
    public static final int VALUE_TYPE_STRING = 1;

    public static final int VALUE_TYPE_NUMBER = 2;

    public static final int VALUE_TYPE_DATE = 3;

    public static final int VALUE_TYPE_BOOLEAN = 4;

    public static final int VALUE_TYPE_FOLDER_UID = 5;

    public static final int VALUE_TYPE_CONTEXT_UID = 6;

    /**
     * Attribute types of the fields. Should be the same order as {@link #FIELDS}.
     */
    public static final int[] FIELD_TYPES = new int[] { VALUE_TYPE_STRING, VALUE_TYPE_DATE,
            VALUE_TYPE_DATE, VALUE_TYPE_DATE, VALUE_TYPE_DATE, VALUE_TYPE_NUMBER, VALUE_TYPE_NUMBER,
            VALUE_TYPE_BOOLEAN, VALUE_TYPE_NUMBER, VALUE_TYPE_FOLDER_UID, VALUE_TYPE_CONTEXT_UID };

    /** Server field indices */
    public static final int INDEX_TITLE = 0;

    /**
     * Each index equals the position of its name in FIELDS.
     */
    public static final int INDEX_COMP_DATE = 1;

    public static final int INDEX_START_DATE = 2;

    public static final int INDEX_DUE_DATE = 3;

    public static final int INDEX_CREATED_DATE = 4;

    public static final int INDEX_ACTION = 5;

    public static final int INDEX_PRIORITY = 6;

    public static final int INDEX_FLAGGED = 7;

    public static final int INDEX_COMPLETE = 8;

    public static final int INDEX_PROJECT = 9;

    public static final int INDEX_CONTEXT = 10;

    /** Operator display names for field indices */
    public static final SparseArray<List<Pair<String, Integer>>> OPERATOR_NAMES = new SparseArray<List<Pair<String, Integer>>>();
    static {
        // List order is the order offered to the user; getPossibleOperators puts OPERATOR_NOT_SET
        // ahead of it. The four date fields share one list instance.
        OPERATOR_NAMES.put(
                INDEX_TITLE,
                Arrays.asList(new Pair<String, Integer>(OPERATOR_EQUAL,
                        R.string.label_sg_is_equal), new Pair<String, Integer>(OPERATOR_BEGINS,
                        R.string.label_sg_begins), new Pair<String, Integer>(OPERATOR_ENDS,
                        R.string.label_sg_ends), new Pair<String, Integer>(OPERATOR_CONTAINS,
                        R.string.label_sg_contains)));
        List<Pair<String, Integer>> dateList = Arrays.asList(new Pair<String, Integer>(
                OPERATOR_EQUAL, R.string.label_sg_is_on), new Pair<String, Integer>(OPERATOR_TODAY,
                R.string.label_sg_is_today), new Pair<String, Integer>(OPERATOR_BEFORE_TODAY,
                R.string.label_sg_is_before_today), new Pair<String, Integer>(
                OPERATOR_ON_OR_BEFORE_TODAY, R.string.label_sg_is_on_or_before_today),
                new Pair<String, Integer>(OPERATOR_AFTER_TODAY, R.string.label_sg_is_after_today),
                new Pair<String, Integer>(OPERATOR_ON_OR_AFTER_TODAY,
                        R.string.label_sg_is_on_or_after_today), new Pair<String, Integer>(
                        OPERATOR_IS_WITHIN_THE_NEXT, R.string.label_sg_is_within_the_next),
                new Pair<String, Integer>(OPERATOR_WAS_WITHIN_THE_LAST,
                        R.string.label_sg_was_within_the_last), new Pair<String, Integer>(
                        OPERATOR_IS_IN_EXACTLY, R.string.label_sg_is_in_exactly),
                new Pair<String, Integer>(OPERATOR_WAS_EXACTLY, R.string.label_sg_was_in_exactly),
                new Pair<String, Integer>(OPERATOR_LESS, R.string.label_sg_is_before),
                new Pair<String, Integer>(OPERATOR_LE, R.string.label_sg_is_on_or_before),
                new Pair<String, Integer>(OPERATOR_GREATER, R.string.label_sg_is_after),
                new Pair<String, Integer>(OPERATOR_GE, R.string.label_sg_is_on_or_after));
        OPERATOR_NAMES.put(INDEX_COMP_DATE, dateList);
        OPERATOR_NAMES.put(INDEX_START_DATE, dateList);
        OPERATOR_NAMES.put(INDEX_DUE_DATE, dateList);
        OPERATOR_NAMES.put(INDEX_CREATED_DATE, dateList);
        List<Pair<String, Integer>> equalOrNot = Arrays.asList(new Pair<String, Integer>(
                OPERATOR_EQUAL, R.string.label_sg_is_equal), new Pair<String, Integer>(
                OPERATOR_NE, R.string.label_sg_is_not_equal));
        OPERATOR_NAMES.put(INDEX_ACTION, equalOrNot);
        OPERATOR_NAMES.put(INDEX_PRIORITY, Arrays.asList(
                new Pair<String, Integer>(OPERATOR_EQUAL, R.string.label_sg_is_equal),
                new Pair<String, Integer>(OPERATOR_NE, R.string.label_sg_is_not_equal),
                new Pair<String, Integer>(OPERATOR_GREATER, R.string.label_sg_is_more_important),
                new Pair<String, Integer>(OPERATOR_LESS, R.string.label_sg_is_less_important)));
        OPERATOR_NAMES.put(INDEX_FLAGGED, equalOrNot);
        OPERATOR_NAMES.put(INDEX_COMPLETE, Arrays.asList(
                new Pair<String, Integer>(OPERATOR_EQUAL, R.string.label_sg_is_equal),
                new Pair<String, Integer>(OPERATOR_LESS, R.string.label_sg_is_less),
                new Pair<String, Integer>(OPERATOR_LE, R.string.label_sg_is_less_or_equal),
                new Pair<String, Integer>(OPERATOR_GREATER, R.string.label_sg_is_greater),
                new Pair<String, Integer>(OPERATOR_GE, R.string.label_sg_is_greater_or_equal)));
        OPERATOR_NAMES.put(INDEX_PROJECT, equalOrNot);
        OPERATOR_NAMES.put(INDEX_CONTEXT, equalOrNot);
    }

    /** Display names for null operator */
    public static final int[] NULL_OPERATORS = new int[] { 0, R.string.label_sg_is_not_set,
            R.string.label_sg_is_not_set, R.string.label_sg_is_not_set, 0,
            R.string.label_sg_is_not_set, 0, 0, 0, R.string.label_sg_is_not_set,
            R.string.label_sg_is_not_set };

    /**
     * @param left Left field
     * @param operators Possible operators list
     * @param operatorNames Possible operators display names list
     */
    public static void getPossibleOperators(String left, ArrayList<String> operators,
            ArrayList<Integer> operatorNames) {
        try {
            int index = getFieldIndex(left);
            // A NULL_OPERATORS entry of 0 means the field offers no "not set" choice. The lists
            // are only appended to. An unknown field throws before anything is added and leaves
            // them unchanged.
            if (NULL_OPERATORS[index] != 0) {
                operators.add(OPERATOR_NOT_SET);
                operatorNames.add(R.string.label_sg_is_not_set);
            }
            for (Pair<String, Integer> pair : OPERATOR_NAMES.get(index)) {
                operators.add(pair.first);
                operatorNames.add(pair.second);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Get possible values which can be selected for the field.
     * 
     * @param ctx Context
     * @param left Left field
     * @param values Possible values list
     * @param valueNames Possible value names list
     * @param extraValues Extra selection values
     * @param extraValueNames Extra selection value names
     */
    public static void getPossibleValues(Context ctx, String left, ArrayList<String> values,
            ArrayList<CharSequence> valueNames, ArrayList<String> extraValues,
            ArrayList<CharSequence> extraValueNames) {
        try {
            int index = getFieldIndex(left);
            Cursor c = null;
            switch (index) {
                case INDEX_COMP_DATE:
                case INDEX_START_DATE:
                case INDEX_DUE_DATE:
                case INDEX_CREATED_DATE:
                    // The extra values are the unit codes later kept in mRightExtra: "0" means
                    // days, anything else weeks. The counts run from 0 to 29.
                    extraValues.add("0");
                    extraValueNames.add(ctx.getText(R.string.label_days));
                    extraValues.add("1");
                    extraValueNames.add(ctx.getText(R.string.label_weeks));
                    for (int i = 0; i < 30; i++) {
                        values.add(String.valueOf(i));
                        valueNames.add("" + i);
                    }
                    break;
                case INDEX_ACTION:
                    for (int i = 0; i < ModelTask.LABELS_ACTION.length; i++) {
                        values.add(String.valueOf(i));
                        valueNames.add(ctx.getString(ModelTask.LABELS_ACTION[i]));
                    }
                    break;
                case INDEX_PRIORITY:
                    for (int i = 0; i < ModelTask.LABELS_IMPORTANCE.length; i++) {
                        // Values are server priorities while names follow device order. This
                        // matches formatValue and getDisplayRight, which convert server values to
                        // device values.
                        values.add(String.valueOf(ModelPIOTask.priorityDeviceToServer(i)));
                        valueNames.add(ctx.getString(ModelTask.LABELS_IMPORTANCE[i]));
                    }
                    break;
                case INDEX_FLAGGED:
                    for (int i = 0; i <= 1; i++) {
                        values.add(String.valueOf(i));
                        valueNames.add(ctx.getString(i == 0 ? R.string.label_no : R.string.label_yes));
                    }
                    break;
                case INDEX_COMPLETE:
                    for (int i = 0; i <= 100; i++) {
                        values.add(String.valueOf(i));
                        valueNames.add(String.valueOf(i) + "%");
                    }
                    break;
                case INDEX_PROJECT:
                case INDEX_CONTEXT:
                    boolean folders = index == INDEX_PROJECT;
                    SpannableStringBuilder buf = new SpannableStringBuilder();
                    int drawSize = Utils.scale(ctx, 20.0f);
                    FilteredDrawable drawable = new FilteredDrawable(ctx, R.drawable.icon_pi_online);
                    drawable.setBounds(0, 0, drawSize, drawSize);
                    drawable.setAlpha(128);
                    FilteredDrawable toodledoDrawable = new FilteredDrawable(ctx,
                            R.drawable.icon_toodledo);
                    toodledoDrawable.setBounds(0, 0, drawSize, drawSize);
                    toodledoDrawable.setAlpha(128);
                    // Load folders or contexts of the visible calendars.
                    c = ctx.getContentResolver().query(
                            folders ? PIContract.PIFolders.CONTENT_URI : PIContract.PIContexts.CONTENT_URI, new String[] {
                                    "_id", folders ? "folder_title" : "context_title",
                                    "account_type" },
                            "taskCalendarId IN (SELECT _id FROM calendars WHERE visible=1)", null,
                            folders ? "folder_title" : "context_title COLLATE NOCASE");
                    if (c != null) {
                        try {
                        if (c.moveToFirst()) {
                            do {
                                // One builder serves every row, so both its text and its spans are
                                // cleared. Each name is copied into its own SpannedString.
                                buf.clear();
                                buf.clearSpans();
                                buf.append(c.getString(1));
                                // Provider icon.
                                if (!c.isNull(2)) {
                                    // Two spaces are appended and the icon span covers only the
                                    // last one, leaving one space before the icon. A null account
                                    // type gets neither.
                                    buf.append("  ");
                                    // The account type selects one of two shared drawables; any
                                    // other value leaves the spaces with no icon.
                                    switch (c.getInt(2)) {
                                        case 1:
                                            buf.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM),
                                                    buf.length() - 1, buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                            break;
                                        case 2:
                                            buf.setSpan(new ImageSpan(toodledoDrawable, DynamicDrawableSpan.ALIGN_BOTTOM),
                                                    buf.length() - 1, buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                            break;
                                    }
                                }
                                valueNames.add(new SpannedString(buf));
                                values.add(c.getString(0));
                            } while (c.moveToNext());
                        }
                        } finally {
                            c.close();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Get DB filter selection that reflects the specified display rule. Note that display rule is
     * in the server format.
     * 
     * @param ctx Context
     * @param rule Predicate
     * @return DB filter selection
     */
    public static String getFilterSelection(Context ctx, String rule) {
        String retVal;
        // An empty rule selects no rows. "0=1" is also returned for any parse or format error, so
        // a broken rule shows no tasks.
        if (TextUtils.isEmpty(rule)) {
            retVal = "0=1";
        } else {
            try {
                JSONObject json = new JSONObject(rule);
                retVal = getFilterSelection(ctx, json);
            } catch (Exception e) {
                Log.e("PIA3", "Smart group parsing problem", e);
                retVal = "0=1";
            }
        }
        return retVal;
    }

    /**
     * Get DB selection for a single predicate.
     * 
     * @param ctx Context
     * @param json Predicate that is already parsed to JSON
     * @return DB filter selection
     * @throws JSONException
     */
    public static String getFilterSelection(Context ctx, JSONObject json) throws JSONException {
        if (json.has(JSON_COMPOUND_PREDICATE)) {
            JSONObject jPredicate = json.getJSONObject(JSON_COMPOUND_PREDICATE);
            if (jPredicate.has(JSON_TYPE) && jPredicate.has(JSON_SUB_PREDICATES)) {
                StringBuffer buf = new StringBuffer();
                // Only the known join types go into the SQL.
                String type = PREDICATE_TYPE_OR.equalsIgnoreCase(jPredicate.getString(JSON_TYPE))
                        ? PREDICATE_TYPE_OR : PREDICATE_TYPE_AND;
                // Compound predicate.
                JSONArray jSubPredicates = jPredicate.getJSONArray(JSON_SUB_PREDICATES);
                // Example: an OR of title begins with "A" and flagged "1" gives "((lower(title)
                // LIKE 'a%') OR (starred=1))".
                for (int i = 0; i < jSubPredicates.length(); i++) {
                    if (buf.length() != 0) {
                        buf.append(" ");
                        buf.append(type);
                        buf.append(" ");
                    }
                    String subPredicate = getFilterSelection(ctx, jSubPredicates.getJSONObject(i));
                    buf.append(subPredicate);
                }
                // The opening parenthesis is inserted only after the loop, because the separator
                // test above relies on the buffer staying empty until the first sub-predicate is
                // written.
                buf.insert(0, "(");
                buf.append(")");
                return buf.toString();
            }
        } else if (json.has(JSON_COMPARISON_PREDICATE)) {
            JSONObject jPredicate = json.getJSONObject(JSON_COMPARISON_PREDICATE);
            if (jPredicate.has(JSON_OPERATOR) && jPredicate.has(JSON_LEFT_EXPR)
                    && jPredicate.has(JSON_RIGHT_EXPR)) {
                StringBuffer buf = new StringBuffer();
                buf.append("(");
                int index = getFieldIndex(jPredicate.getString(JSON_LEFT_EXPR));
                String op = jPredicate.getString(JSON_OPERATOR);
                JSONArray betweenValues = jPredicate.optJSONArray(JSON_RIGHT_EXPR);
                // A JSON array right expression is a range, and only OPERATOR_BETWEEN writes its
                // bounds.
                if (betweenValues == null) {
                    // Single operator.
                    String value = jPredicate.getString(JSON_RIGHT_EXPR);
                    int valueType = FIELD_TYPES[index];
                    boolean isToday = isToday(value);
                    boolean greater = false;
                    // Less condition for date - exclude undefined values.
                    if (valueType == VALUE_TYPE_DATE && (op.equals(OPERATOR_LESS) || op.equals(OPERATOR_LE))) {
                        // Example: dueDate "<" an absolute date gives "((endDate!=0 AND
                        // endDate<N))", so tasks with no due date never count as earlier. The flag
                        // marks the opened parenthesis so it is closed after the value.
                        greater = true;
                        buf.append("(");
                        buf.append(LOCAL_FIELDS[index]);
                        buf.append("!=0 AND "); // Undefined dates are stored as zeros.
                    }
                    // A relative value switches the column to its LOCAL_FIELDS_TODAY counterpart;
                    // absolute values use LOCAL_FIELDS.
                    buf.append(formatField(index, op, isToday));
                    buf.append(formatOperator(op, value, index));
                    formatValue(ctx, buf, value, op, index);
                    if (greater) {
                        buf.append(")");
                    }
                } else {
                    // Binary operator.
                    if (op.equals(OPERATOR_BETWEEN)) {
                        buf.append("(");
                        String value = betweenValues.getString(0);
                        boolean isToday = isToday(value);
                        buf.append(formatField(index, OPERATOR_GE, isToday));
                        buf.append(formatOperator(OPERATOR_GE, value, index));
                        formatValue(ctx, buf, value, OPERATOR_GE, index);
                        buf.append(" AND ");
                        value = betweenValues.getString(1);
                        isToday = isToday(value);
                        buf.append(formatField(index, OPERATOR_LE, isToday));
                        buf.append(formatOperator(OPERATOR_LE, value, index));
                        formatValue(ctx, buf, value, OPERATOR_LE, index);
                        buf.append(")");
                    }
                }
                buf.append(")"); 
                return buf.toString();
            }
        }
        // A predicate with neither key, or missing one of its required members, contributes an
        // empty string.
        return "";
    }

    /**
     * Get field index. Throws exception if field is unknown.
     * 
     * @param field Field name
     * @return Field index
     * @throws JSONException
     */
    private static int getFieldIndex(String field) throws JSONException {
        // The returned index addresses every parallel array (LOCAL_FIELDS, LOCAL_FIELDS_TODAY,
        // FIELD_TYPES, FIELD_LABELS, NULL_OPERATORS, OPERATOR_NAMES), so all of them must keep the
        // order of FIELDS. Matching is case-sensitive.
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i].equals(field)) {
                return i;
            }
        }
        throw new JSONException("Invalid field");
    }

    /**
     * Format field name so it can be used in SQL. Strings will be converted to lower case for
     * case-insensitive comparison.
     * 
     * @param index Field index
     * @param op Operator
     * @param isToday Is this date with interval?
     * @return Formatted field for SQL.
     */
    private static String formatField(int index, String op, boolean isToday) {
        // String columns are wrapped in lower() to match the lower-cased literal from formatValue.
        // The operator argument is not used.
        return FIELD_TYPES[index] == VALUE_TYPE_STRING ? new StringBuilder("lower(").append(
                isToday ? LOCAL_FIELDS_TODAY[index] : LOCAL_FIELDS[index]).append(")").toString() : isToday ? LOCAL_FIELDS_TODAY[index]
                : LOCAL_FIELDS[index];
    }

    /**
     * Format operator so it can be used in SQL.
     * 
     * @param op Operator
     * @param value Value
     * @param index Field index
     * @return Formatted operator for SQL.
     * @throws JSONException
     */
    private static String formatOperator(String op, String value, int index) throws JSONException {
        String retVal;
        // Only real comparison operators reach SQL. "in", "between" and editor-only forms such as
        // OPERATOR_NOT_SET or OPERATOR_TODAY throw, so stored rules must hold the forms editFinish
        // produces.
        if (op.equals(OPERATOR_EQUAL)) {
            // Is this "is not defined" condition?
            retVal = TextUtils.isEmpty(value) && FIELD_TYPES[index] == VALUE_TYPE_STRING ? " IS NULL"
                    : "=";
        } else if (op.equals(OPERATOR_NE)) {
            // Is this "is defined" condition?
            retVal = TextUtils.isEmpty(value) && FIELD_TYPES[index] == VALUE_TYPE_STRING ? " IS NOT NULL"
                    : "!=";
        } else if (op.equals(OPERATOR_LESS)) {
            retVal = "<";
        } else if (op.equals(OPERATOR_LE)) {
            retVal = "<=";
        } else if (op.equals(OPERATOR_GREATER)) {
            retVal = ">";
        } else if (op.equals(OPERATOR_GE)) {
            retVal = ">=";
        } else if (op.equals(OPERATOR_MATCHES)) {
            retVal = " MATCH ";
        } else if (op.equals(OPERATOR_LIKE) || op.equals(OPERATOR_BEGINS)
                || op.equals(OPERATOR_ENDS) || op.equals(OPERATOR_CONTAINS)) {
            retVal = " LIKE ";
        } else if (op.equals(OPERATOR_IN)) {
            throw new JSONException("Invalid operator");
        } else if (op.equals(OPERATOR_BETWEEN)) {
            throw new JSONException("Invalid operator");
        } else {
            throw new JSONException("Invalid operator");
        }
        return retVal;
    }

    /**
     * Get flag whether the specified value is an interval relative to the current date or not.
     * 
     * @param value Value value
     * @return Is this relative to today?
     */
    private static boolean isToday(String value) {
        // Any value starting with "{{" counts as relative, range bounds included.
        return value.startsWith("{{");
    }

    /**
     * Format value so it can be used in SQL.
     * 
     * @param ctx Context
     * @param buf Where to place resulting value
     * @param value Value string
     * @param op Operator
     * @param fieldIndex Field index
     * @throws JSONException
     */
    private static void formatValue(Context ctx, StringBuffer buf, String value, String op,
            int fieldIndex) throws JSONException {
        switch (FIELD_TYPES[fieldIndex]) {
            case VALUE_TYPE_NUMBER:
            case VALUE_TYPE_BOOLEAN:
                // An empty number or boolean becomes 0. Priority values must be integers, because
                // they are converted from server to device values before comparison.
                if (TextUtils.isEmpty(value)) {
                    buf.append("0");
                } else if (fieldIndex == INDEX_PRIORITY) {
                    // Convert server values to device before comparison.
                    buf.append(ModelPIOTask.priorityServerToDevice(Integer.parseInt(value)));
                } else if (value.matches("-?\\d+(\\.\\d+)?")) {
                    buf.append(value);
                } else {
                    // Anything but a plain number goes in as a quoted literal.
                    buf.append(DatabaseUtils.sqlEscapeString(value));
                }
                break;
            case VALUE_TYPE_STRING:
                // An empty string appends nothing, which is complete SQL only after " IS NULL" or
                // " IS NOT NULL".
                if (!TextUtils.isEmpty(value)) {
                    buf.append('\'');
                    // Wildcard placement: OPERATOR_BEGINS gives 'abc%', OPERATOR_ENDS '%abc',
                    // OPERATOR_CONTAINS '%abc%'. Example: contains "O'Neil" becomes '%o''neil%'.
                    if (op.equals(OPERATOR_ENDS) || op.equals(OPERATOR_CONTAINS)) {
                        buf.append('%');
                    }
                    for (char c : value.toCharArray()) {
                        // Escape single quotes by doubling them.
                        if (c == '\'') {
                            buf.append('\'');
                            buf.append('\'');
                        } else if (Character.isUpperCase(c)) {
                            // Convert upper case characters to lower to make
                            // search case insensitive.
                            buf.append(Character.toLowerCase(c));
                        } else {
                            buf.append(c);
                        }
                    }
                    if (op.equals(OPERATOR_BEGINS) || op.equals(OPERATOR_CONTAINS)) {
                        buf.append('%');
                    }
                    buf.append('\'');
                }
                break;
            case VALUE_TYPE_DATE:
                if (TextUtils.isEmpty(value)) {
                    buf.append("0");
                } else if (value.startsWith("{{")) {
                    // This is an interval - convert it to how many days it is.
                    float interval = Integer.parseInt(value.replaceAll("[^\\d]", ""));
                    if (!value.contains("day")) {
                        // Is this weeks value? Then multiply it.
                        interval *= 7;
                    }
                    // Shift the bound slightly for "<=" and ">" comparisons.
                    if (op.equals(OPERATOR_LE) || op.equals(OPERATOR_GREATER)) {
                        // Example: "{{-2wek}}" with "<=" gives 2 × 7 = 14, then 13.9, written as
                        // "%JD_TODAY%-13.9". "{{+0day}}" with ">" gives "%JD_TODAY%+0.1".
                        interval += (value.contains("-") && interval > 0) ? -0.1f : 0.1f;
                    }
                    // The selection carries this token literally and is not valid SQL until the
                    // token is replaced with a number.
                    buf.append(JD_TODAY); // Current JD is unknown for this method.
                    // Add plus or minus based on whether the interval is in the past or future.
                    if (value.contains("-")) {
                        buf.append("-");
                    } else {
                        buf.append("+");
                    }
                    buf.append(interval);
                } else {
                    // This is a specific date string.
                    buf.append(PIOUtils.stringToDate(value, true));
                }
                break;
            case VALUE_TYPE_FOLDER_UID:
            case VALUE_TYPE_CONTEXT_UID:
                // Parsing as long lets only a number into the SQL. An empty value means no folder
                // or context and becomes 0, and a non-numeric value throws.
                long id = TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
                buf.append(id);
                break;
            default:
                throw new JSONException("Invalid value type");
        }
    }

    /**
     * Check whether the predicate starts with the "not completed" condition.
     * 
     * @param predicate Predicate
     * @return 0 if completed tasks are excluded by the first sub-predicate, 1 otherwise
     */
    public static int getCompPredicate(String predicate) {
        // Returns 0 only when the compound has exactly two sub-predicates and the first is
        // compDate "==" "", the form assemblePredicates writes for type 0. The compound type is
        // not checked. Any error, such as a first item without a comparison predicate, yields 1.
        int type = 1;
        try {
            JSONObject json = new JSONObject(predicate);
            if (json.has(ModelSmartGroup.JSON_COMPOUND_PREDICATE)) {
                JSONArray predicates = json
                        .getJSONObject(ModelSmartGroup.JSON_COMPOUND_PREDICATE).getJSONArray(
                                ModelSmartGroup.JSON_SUB_PREDICATES);
                if (predicates.length() == 2) {
                    // Looks like the correct predicate - two sub-predicates.
                    JSONObject jComp = predicates.getJSONObject(0).getJSONObject(
                            ModelSmartGroup.JSON_COMPARISON_PREDICATE);
                    if (jComp.has(ModelSmartGroup.JSON_LEFT_EXPR)
                            && jComp.has(ModelSmartGroup.JSON_RIGHT_EXPR)
                            && jComp.has(ModelSmartGroup.JSON_OPERATOR)) {
                        String left = jComp.getString(ModelSmartGroup.JSON_LEFT_EXPR);
                        String right = jComp.getString(ModelSmartGroup.JSON_RIGHT_EXPR);
                        String op = jComp.getString(ModelSmartGroup.JSON_OPERATOR);
                        if (left.equals(FIELD_COMP_DATE)
                                && TextUtils.isEmpty(right)
                                && op.equals(ModelSmartGroup.OPERATOR_EQUAL)) {
                            // Empty completion date comparison - completed
                            // tasks are excluded.
                            type = 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // In case of error just return the default.
        }
        return type;
    }

    /**
     * Get the predicate without the leading "not completed" condition.
     * 
     * @param predicate Predicate
     * @return Other predicate.
     */
    public static String getOtherPredicate(String predicate) {
        // For a type 0 rule this returns the last sub-predicate as JSON text, i.e. what was given
        // to assemblePredicates. Otherwise the input comes back as is, null or empty included. A
        // parse failure gives null.
        String retVal = null;
        if (ModelSmartGroup.getCompPredicate(predicate) == 1) {
            // There is no "not completed" condition to strip.
            retVal = predicate;
        } else {
            try {
                JSONObject json = new JSONObject(predicate);
                if (json.has(ModelSmartGroup.JSON_COMPOUND_PREDICATE)) {
                    JSONArray predicates = json.getJSONObject(
                            ModelSmartGroup.JSON_COMPOUND_PREDICATE).getJSONArray(
                            ModelSmartGroup.JSON_SUB_PREDICATES);
                    JSONObject jText = predicates.getJSONObject(predicates.length() - 1);
                    retVal = jText.toString();
                }
            } catch (Exception e) {
                // In case of error just return null for text predicate.
            }
        }
        return retVal;
    }

    /**
     * Assemble the predicate with the "not completed" condition.
     * 
     * @param predicateType 1 to return the predicate as is, 0 to add the "not completed" condition
     * @param predicate Text predicate JSON
     * @return Assembled predicate.
     */
    public static String assemblePredicates(int predicateType, String predicate) {
        // Type 1 returns the input unchanged. Type 0 prepends compDate "==" "" and joins with AND,
        // and any other type wraps the predicate alone in an AND compound. An empty or unparsable
        // predicate gives null. Example: after assemblePredicates(0, p), getCompPredicate returns
        // 0 and getOtherPredicate returns p re-serialized.
        if (predicateType == 1) {
            // No extra predicate needed.
        } else if (TextUtils.isEmpty(predicate)) {
            // Invalid text predicate.
            predicate = null;
        } else {
            try {
                JSONObject json = new JSONObject();
                JSONArray predicates = new JSONArray();
                if (predicateType == 0) {
                    // Add comparison predicate for completed tasks ignoring.
                    JSONObject jComp = new JSONObject();
                    jComp.put(ModelSmartGroup.JSON_LEFT_EXPR, FIELD_COMP_DATE);
                    jComp.put(ModelSmartGroup.JSON_OPERATOR, ModelSmartGroup.OPERATOR_EQUAL);
                    jComp.put(ModelSmartGroup.JSON_RIGHT_EXPR, "");
                    JSONObject jCompRoot = new JSONObject();
                    jCompRoot.put(ModelSmartGroup.JSON_COMPARISON_PREDICATE, jComp);
                    predicates.put(jCompRoot);
                }
                // Add text predicate.
                JSONObject jRoot = new JSONObject(predicate);
                predicates.put(jRoot);
                JSONObject jCompound = new JSONObject();
                jCompound.put(ModelSmartGroup.JSON_SUB_PREDICATES, predicates);
                jCompound.put(ModelSmartGroup.JSON_TYPE, ModelSmartGroup.PREDICATE_TYPE_AND);
                json.put(ModelSmartGroup.JSON_COMPOUND_PREDICATE, jCompound);
                predicate = json.toString();
            } catch (Exception e) {
                // In case of error just return null for text predicate.
                Log.e("PIA3", "Assemble predicate problem", e);
                predicate = null;
            }
        }
        return predicate;
    }

    /**
     * Format display rule, i.e. task selection criteria.
     * 
     * @param ctx Context
     * @param rule Predicate
     * @return Display rule in human-readable format.
     */
    public static CharSequence formatDisplayRule(Context ctx, String rule) {
        // Falls back to label_none for an empty rule, a parse error or empty output, so the result
        // is never null.
        CharSequence retVal = null;
        if (!TextUtils.isEmpty(rule)) {
            try {
                JSONObject json = new JSONObject(rule);
                PredicateOrList toDisplay = new PredicateOrList(json);
                retVal = toDisplay.toCS(ctx);
            } catch (Exception e) {
                // Parsing problem - do nothing.
            }
        }
        if (TextUtils.isEmpty(retVal)) {
            retVal = ctx.getString(R.string.label_none);
        }
        return retVal;
    }

    /**
     * Parses display rule, i.e. task selection criteria, to a more readable predicate structure.
     * 
     * @param rule Server-format predicate
     * @return Parsed predicate.
     */
    public static PredicateOrList parseRule(String rule) {
        // Never returns null. Empty or bad input yields one empty AND group, so callers always
        // have a group to add to.
        PredicateOrList retVal = null;
        if (!TextUtils.isEmpty(rule)) {
            try {
                JSONObject json = new JSONObject(rule);
                retVal = new PredicateOrList(json);
            } catch (Exception e) {
                // Parsing problem - ignore this predicate.
                Log.i("PIA3", "Parse error", e);
            }
        }
        if (retVal == null) {
            retVal = new PredicateOrList();
            retVal.add(new PredicateAndList());
        }
        return retVal;
    }

    /**
     * A single comparison predicate.
     * 
     */
    public static class ComparisonPredicate {
        /**
         * mLeft holds a name from FIELDS. mRight is the single value or the lower range bound.
         */
        String mLeft;

        String mOperator;

        String mRight;

        /**
         * Besides the upper range bound, in editor form this holds the unit code "0" for days or
         * "1" for weeks.
         */
        String mRightExtra; // Extra predicate value for binary operators.

        public String getLeft() {
            return mLeft;
        }

        /**
         * Left expression of the predicate.
         * 
         * @param name Expression name.
         * @return Whether the attribute was modified.
         */
        public boolean setLeft(String name) {
            // The return value tells callers whether the value changed.
            boolean retVal = !Utils.equals(mLeft, name);
            mLeft = name;
            return retVal;
        }

        public String getOperator() {
            return mOperator;
        }

        /**
         * Operator of the predicate.
         * 
         * @param operator Operator.
         * @return Whether the attribute was modified.
         */
        public boolean setOperator(String operator) {
            boolean retVal = !Utils.equals(mOperator, operator);
            mOperator = operator;
            return retVal;
        }

        public String getRight() {
            return mRight;
        }

        /**
         * Right expression of the predicate.
         * 
         * @param value Expression value.
         * @return Whether the attribute was modified.
         */
        public boolean setRight(String value) {
            boolean retVal = !Utils.equals(mRight, value);
            mRight = value;
            return retVal;
        }

        public String getRightExtra() {
            return mRightExtra;
        }

        /**
         * Right extra expression of the predicate. Extra value is used for binary predicates -
         * does not apply for unary predicates.
         * 
         * @param value Expression value.
         * @return Whether the attribute was modified.
         */
        public boolean setRightExtra(String value) {
            boolean retVal = !Utils.equals(mRightExtra, value);
            mRightExtra = value;
            return retVal;
        }

        public ComparisonPredicate(String comparisonPredicate) {
            // On any parse failure the three fields are reset to null so a partly read predicate
            // is not kept; toJson then returns null.
            try {
                JSONObject json = new JSONObject(comparisonPredicate);
                init(json);
            } catch (Exception e) {
                mLeft = null;
                mOperator = null;
                mRight = null;
            }
        }

        public ComparisonPredicate(JSONObject json) throws JSONException {
            init(json);
        }

        /**
         * Read the comparison predicate from JSON.
         * 
         * @param json JSON containing this predicate
         * @throws JSONException
         */
        private void init(JSONObject json) throws JSONException {
            JSONObject jPredicate = json.getJSONObject(JSON_COMPARISON_PREDICATE);
            mLeft = jPredicate.getString(JSON_LEFT_EXPR);
            mOperator = jPredicate.getString(JSON_OPERATOR);
            // An array right expression needs at least two entries; further entries are ignored.
            JSONArray betweenValues = jPredicate.optJSONArray(JSON_RIGHT_EXPR);
            if (betweenValues == null) {
                mRight = jPredicate.getString(JSON_RIGHT_EXPR);
            } else {
                mRight = betweenValues.getString(0);
                mRightExtra = betweenValues.getString(1);
            }
        }

        /**
         * @return Does this operator need a right value?
         */
        public boolean isBinary() {
            // True for every operator that takes a value, null included; false only for
            // OPERATOR_NOT_SET and the four "today" operators.
            return !OPERATOR_NOT_SET.equals(mOperator) && !OPERATOR_TODAY.equals(mOperator)
                    && !OPERATOR_BEFORE_TODAY.equals(mOperator)
                    && !OPERATOR_ON_OR_BEFORE_TODAY.equals(mOperator)
                    && !OPERATOR_AFTER_TODAY.equals(mOperator)
                    && !OPERATOR_ON_OR_AFTER_TODAY.equals(mOperator);
        }

        public boolean isDate() {
            boolean retVal = false;
            try {
                // An unknown or null field gives false.
                int index = getFieldIndex(mLeft);
                if (FIELD_TYPES[index] == VALUE_TYPE_DATE) {
                    retVal = true;
                }
            } catch (Exception e) {
            }
            return retVal;
        }

        /**
         * @return Is this an interval operator for date editing?
         */
        public boolean isEditDateInterval() {
            boolean retVal = false;
            try {
                if (OPERATOR_IS_WITHIN_THE_NEXT.equals(mOperator)
                        || OPERATOR_WAS_WITHIN_THE_LAST.equals(mOperator)
                        || OPERATOR_IS_IN_EXACTLY.equals(mOperator)
                        || OPERATOR_WAS_EXACTLY.equals(mOperator)) {
                    retVal = true;
                }
            } catch (Exception e) {
            }
            return retVal;
        }

        /**
         * @return Is this string comparison?
         */
        public boolean isString() {
            try {
                int index = getFieldIndex(mLeft);
                return FIELD_TYPES[index] == VALUE_TYPE_STRING;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * @return Right value as date
         */
        public long getRightAsDate() {
            // An empty value maps to 0.
            return TextUtils.isEmpty(mRight) ? 0 : PIOUtils.stringToDate(mRight, true);
        }

        /**
         * Set right value as date.
         * 
         * @param value New value.
         */
        public void setRightAsDate(long value) {
            mRight = PIOUtils.dateToString(value, true);
        }

        /**
         * Format for editing.
         */
        public void editStart() {
            // Converts the stored form into the editor operators that editFinish reverses.
            // Example: "==" with "{{-5day}}" becomes OPERATOR_WAS_EXACTLY with mRight "5" and
            // mRightExtra "0". "<" with "{{+0day}}" becomes OPERATOR_BEFORE_TODAY.
            if (OPERATOR_EQUAL.equals(mOperator) && TextUtils.isEmpty(mRight)) {
                // Is this "not set" predicate?
                mOperator = OPERATOR_NOT_SET;
            } else if (!TextUtils.isEmpty(mRight) && mRight.startsWith("{{")) {
                // A relative range counts as past or future only by whether its lower bound
                // contains a minus sign.
                if (!TextUtils.isEmpty(mRightExtra)) {
                    // Binary operator with intervals.
                    if (mRight.contains("-")) {
                        // Is this left value in the past?
                        mOperator = OPERATOR_WAS_WITHIN_THE_LAST;
                        // The unit flag is read from mRight before mRight is reduced to digits on
                        // the next line; swapping the two loses the unit.
                        mRightExtra = mRight.contains("day") ? "0" : "1";
                        // Value is always negative, so remove the minus.
                        mRight = mRight.replaceAll("[^\\d]", "");
                    } else {
                        // Is this left value in the future?
                        mOperator = OPERATOR_IS_WITHIN_THE_NEXT;
                        // Get right edit value.
                        mRight = mRightExtra.replaceAll("[^\\d]", "");
                        // mRight was already taken from mRightExtra on the line above, so
                        // mRightExtra can now be overwritten with the unit flag. Example: between
                        // "{{+0day}}" and "{{+2wek}}" becomes OPERATOR_IS_WITHIN_THE_NEXT with
                        // mRight "2" and mRightExtra "1".
                        mRightExtra = mRightExtra.contains("day") ? "0" : "1";
                    }
                } else {
                    // This is "before/after today", probably with an interval.
                    int interval = Integer.parseInt(mRight.replaceAll("[^\\d]", ""));
                    // Is this according to the past?
                    if (mRight.contains("-")) {
                        interval *= -1;
                    }
                    mRightExtra = mRight.contains("day") ? "0" : "1";
                    if (interval == 0) {
                        // There is no interval and this is "today" operator.
                        if (OPERATOR_EQUAL.equals(mOperator)) {
                            mOperator = OPERATOR_TODAY;
                        } else if (OPERATOR_LESS.equals(mOperator)) {
                            mOperator = OPERATOR_BEFORE_TODAY;
                        } else if (OPERATOR_LE.equals(mOperator)) {
                            mOperator = OPERATOR_ON_OR_BEFORE_TODAY;
                        } else if (OPERATOR_GREATER.equals(mOperator)) {
                            mOperator = OPERATOR_AFTER_TODAY;
                        } else if (OPERATOR_GE.equals(mOperator)) {
                            mOperator = OPERATOR_ON_OR_AFTER_TODAY;
                        }
                    } else {
                        mRight = "" + Math.abs(interval);
                        if (interval > 0) {
                            // Is this left value in the future?
                            mOperator = OPERATOR_IS_IN_EXACTLY;
                        } else {
                            // Is this left value in the past?
                            mOperator = OPERATOR_WAS_EXACTLY;
                        }
                    }
                }
            }
        }

        /**
         * Format for data storage.
         */
        public void editFinish() {
            // Turns editor-only operators back into the stored form that getFilterSelection
            // accepts; other operators and absolute values pass through unchanged. The interval
            // cases need mRight to be a digit string and mRightExtra to be non-null, which
            // getEditDisplayRight provides as defaults.
            if (OPERATOR_NOT_SET.equals(mOperator)) {
                mOperator = OPERATOR_EQUAL;
                mRight = "";
            } else if (OPERATOR_WAS_WITHIN_THE_LAST.equals(mOperator)) {
                mOperator = OPERATOR_BETWEEN;
                // intervalToString reads the current mRight and mRightExtra, so mRightExtra may
                // only become INTERVAL_TODAY after this call. Example: mRight "3" and mRightExtra
                // "0" become between "{{-3day}}" and "{{+0day}}".
                mRight = intervalToString(-Integer.parseInt(mRight));
                mRightExtra = INTERVAL_TODAY;
            } else if (OPERATOR_IS_WITHIN_THE_NEXT.equals(mOperator)) {
                // mRightExtra must be computed before mRight is replaced. intervalToString reads
                // mRight for the count and the old mRightExtra for the unit ("0" days, otherwise
                // weeks). Example: mRight "2" and mRightExtra "1" are stored as between
                // "{{+0day}}" and "{{+2wek}}".
                mOperator = OPERATOR_BETWEEN;
                mRightExtra = intervalToString(Integer.parseInt(mRight));
                mRight = INTERVAL_TODAY;
            } else if (OPERATOR_IS_IN_EXACTLY.equals(mOperator)) {
                mOperator = OPERATOR_EQUAL;
                mRight = intervalToString(Integer.parseInt(mRight));
            } else if (OPERATOR_WAS_EXACTLY.equals(mOperator)) {
                mOperator = OPERATOR_EQUAL;
                mRight = intervalToString(-Integer.parseInt(mRight));
            } else if (OPERATOR_TODAY.equals(mOperator)) {
                mOperator = OPERATOR_EQUAL;
                mRight = INTERVAL_TODAY;
            } else if (OPERATOR_BEFORE_TODAY.equals(mOperator)) {
                mOperator = OPERATOR_LESS;
                mRight = INTERVAL_TODAY;
            } else if (OPERATOR_ON_OR_BEFORE_TODAY.equals(mOperator)) {
                mOperator = OPERATOR_LE;
                mRight = INTERVAL_TODAY;
            } else if (OPERATOR_AFTER_TODAY.equals(mOperator)) {
                mOperator = OPERATOR_GREATER;
                mRight = INTERVAL_TODAY;
            } else if (OPERATOR_ON_OR_AFTER_TODAY.equals(mOperator)) {
                mOperator = OPERATOR_GE;
                mRight = INTERVAL_TODAY;
            }
        }

        /**
         * Format current predicate interval for data storage.
         * 
         * @param interval Interval whose sign is used
         * @return Interval string.
         */
        private String intervalToString(int interval) {
            // Only the sign of the argument is used. The count comes from mRight and the unit from
            // mRightExtra, so both must be set first. A zero interval gets "+". Example: mRight
            // "3", mRightExtra "1" and interval -3 give "{{-3wek}}".
            return new StringBuilder("{{").append(interval >= 0 ? "+" : "-").append(mRight).append(
                    mRightExtra.equals("0") ? "day" : "wek").append("}}").toString();
        }

        /**
         * Format current predicate interval for display editing.
         * 
         * @param ctx Context
         * @param interval Interval that is being displayed
         * @return Display format string.
         */
        private String intervalToDisplayString(Context ctx, int interval) {
            // The singular label is used only for exactly 1: "1 day" but "3 days".
            return mRightExtra.equals("0") ? new StringBuilder(String.valueOf(interval)).append(" ").append(
                    ctx.getString(interval == 1 ? R.string.label_day : R.string.label_days)).toString() : new StringBuilder(
                    String.valueOf(interval)).append(" ").append(
                    ctx.getString(interval == 1 ? R.string.label_week : R.string.label_weeks)).toString();
        }
        
        /**
         * Convert fields related to contexts and projects from server IDs to device IDs. Server
         * values are used in the predicate.
         * 
         * @param contextIndex Bi-directional context index
         * @param folderIndex Bi-directional folder index
         * @return false if the referenced context or folder is unknown and the predicate should
         *         be dropped.
         */
        public boolean convertServerToDevice(BiMap<String, Long> contextIndex,
                BiMap<String, Long> folderIndex) {
            // An empty mRight is left alone, so "not set" survives. An unknown server id returns
            // false, so the owning list drops this predicate. Other fields return true unchanged.
            boolean retVal = true;
            if (!TextUtils.isEmpty(mRight)) {
                // Is this predicate related to a context?
                if (ModelSmartGroup.FIELD_CONTEXT.equals(mLeft)) {
                    if (contextIndex.containsKey(mRight)) {
                        mRight = String.valueOf(contextIndex.get(mRight));
                    } else {
                        retVal = false;
                    }
                } else if (ModelSmartGroup.FIELD_PROJECT.equals(mLeft)) {
                    if (folderIndex.containsKey(mRight)) {
                        mRight = String.valueOf(folderIndex.get(mRight));
                    } else {
                        retVal = false;
                    }
                }
            }
            return retVal;
        }

        /**
         * Convert fields related to contexts and projects from device IDs to server IDs.
         * 
         * @param contextIndex Bi-directional context index
         * @param folderIndex Bi-directional folder index
         * @return false if the referenced context or folder is unknown and the predicate should
         *         be dropped.
         */
        public boolean convertDeviceToServer(BiMap<String, Long> contextIndex,
                BiMap<String, Long> folderIndex) {
            // mRight must hold a numeric device id here. "0" turns into an empty server id, i.e.
            // "not set", and an unknown id returns false so the predicate is dropped.
            boolean retVal = true;
            if (!TextUtils.isEmpty(mRight)) {
                // Is this predicate related to a context?
                if (ModelSmartGroup.FIELD_CONTEXT.equals(mLeft)) {
                    long id = Long.parseLong(mRight);
                    try {
                        if (id == 0) {
                            mRight = ""; // Empty device ID converts to empty server ID.
                        } else if (contextIndex.containsValue(id)) {
                            mRight = contextIndex.getKeyByValue(id);
                        } else {
                            retVal = false;
                        }
                    } catch (Exception e) {
                        retVal = false;
                    }
                } else if (ModelSmartGroup.FIELD_PROJECT.equals(mLeft)) {
                    long id = Long.parseLong(mRight);
                    try {
                        if (id == 0) {
                            mRight = ""; // Empty device ID converts to empty server ID.
                        } else if (folderIndex.containsValue(id)) {
                            mRight = folderIndex.getKeyByValue(id);
                        } else {
                            retVal = false;
                        }
                    } catch (Exception e) {
                        retVal = false;
                    }
                }
            }
            return retVal;
        }

        /**
         * @return Predicate JSON
         * @throws JSONException
         */
        public JSONObject toJson() throws JSONException {
            // Returns null when any of the three fields is null. mRightExtra is written only for
            // "between" with a non-empty value and is otherwise dropped.
            JSONObject retVal = null;
            if (mLeft != null && mRight != null && mOperator != null) {
                retVal = new JSONObject();
                JSONObject jPredicate = new JSONObject();
                jPredicate.put(JSON_LEFT_EXPR, mLeft);
                jPredicate.put(JSON_OPERATOR, mOperator);
                // Is this binary predicate?
                if (!TextUtils.isEmpty(mRightExtra) && OPERATOR_BETWEEN.equals(mOperator)) {
                    JSONArray betweenValues = new JSONArray();
                    betweenValues.put(mRight);
                    betweenValues.put(mRightExtra);
                    jPredicate.put(JSON_RIGHT_EXPR, betweenValues);
                } else {
                    jPredicate.put(JSON_RIGHT_EXPR, mRight);
                }
                retVal.put(JSON_COMPARISON_PREDICATE, jPredicate);
            }
            return retVal;
        }

        /**
         * @param ctx Context
         * @return Display rule in human-readable format.
         */
        public CharSequence toCS(Context ctx) {
            // On an error the text appended before the failure is still returned.
            SpannableStringBuilder buf = new SpannableStringBuilder();
            try {
                toCS(buf, ctx);
            } catch (Exception e) {
            }
            return buf;
        }

        /**
         * @param ctx Context
         * @return Left display value.
         */
        public CharSequence getDisplayLeft(Context ctx) {
            CharSequence retVal = null;
            if (mLeft != null && !TextUtils.isEmpty(mLeft)) {
                try {
                    int index = getFieldIndex(mLeft);
                    retVal = ctx.getString(FIELD_LABELS[index]);
                } catch (Exception e) {
                }
            }
            return retVal;
        }

        /** Display operator */
        public CharSequence getDisplayOperator(Context ctx) {
            // "between" shows label_sg_is_in. An operator with no label is shown raw, and any
            // error gives null.
            CharSequence retVal = null;
            if (mOperator != null) {
                try {
                    int index = getFieldIndex(mLeft);
                    if (mOperator.equals(OPERATOR_NOT_SET)) {
                        retVal = ctx.getString(NULL_OPERATORS[index]);
                    } else if (mOperator.equals(OPERATOR_BETWEEN)) {
                        retVal = ctx.getString(R.string.label_sg_is_in);
                    } else {
                        List<Pair<String, Integer>> operatorNames = OPERATOR_NAMES.get(index);
                        for (Pair<String, Integer> name : operatorNames) {
                            if (name.first.equals(mOperator)) {
                                retVal = ctx.getString(name.second);
                                break;
                            }
                        }
                        if (retVal == null) {
                            // No display equivalent was found.
                            retVal = mOperator;
                        }
                    }
                } catch (Exception e) {
                }
            }
            return retVal;
        }

        /**
         * Right and extra predicate value which is prepared for editing. It adds missing values
         * for interval operators.
         * 
         * @param ctx Context
         * @return Edit value.
         */
        public CharSequence getEditDisplayRight(Context ctx) {
            // Has side effects: for interval operators it fills mRight with "1" and mRightExtra
            // with "0" when empty, so editFinish later finds both set. Example:
            // OPERATOR_IS_IN_EXACTLY with mRight "2" and mRightExtra "1" displays "2 weeks".
            CharSequence retVal;
            if (OPERATOR_WAS_WITHIN_THE_LAST.equals(mOperator)
                    || OPERATOR_WAS_EXACTLY.equals(mOperator)) {
                if (TextUtils.isEmpty(mRight)) {
                    // No right predicate default.
                    mRight = "1";
                }
                if (TextUtils.isEmpty(mRightExtra)) {
                    // No right predicate extra default.
                    mRightExtra = "0";
                }
                retVal = intervalToDisplayString(ctx, Integer.parseInt(mRight));
            } else if (OPERATOR_IS_WITHIN_THE_NEXT.equals(mOperator)
                    || OPERATOR_IS_IN_EXACTLY.equals(mOperator)) {
                // No right predicate default.
                if (TextUtils.isEmpty(mRight)) {
                    mRight = "1";
                }
                if (TextUtils.isEmpty(mRightExtra)) {
                    // No right predicate extra default.
                    mRightExtra = "0";
                }
                retVal = intervalToDisplayString(ctx, Integer.parseInt(mRight));
            } else {
                // No need to change right predicate.
                retVal = getDisplayRight(ctx, mRight);
            }
            return retVal;
        }

        /** Get display value for the given data field value */
        public CharSequence getDisplayRight(Context ctx, String value) {
            CharSequence retVal = null;
            if (value != null) {
                try {
                    int index = getFieldIndex(mLeft);
                    int type = FIELD_TYPES[index];
                    switch (type) {
                        case VALUE_TYPE_BOOLEAN:
                            try {
                                // Any value other than 1, unparsable text included, shows No.
                                retVal = ctx.getString(Integer.parseInt(value) == 1 ? R.string.label_yes
                                        : R.string.label_no);
                            } catch (Exception e) {
                                retVal = ctx.getString(R.string.label_no);
                            }
                            break;
                        case VALUE_TYPE_DATE:
                            if (value.startsWith("{{")) {
                                // This is an interval.
                                int interval = Integer.parseInt(value.replaceAll("[^\\d]", ""));
                                // A zero count shows today. Otherwise the sign, count and unit are
                                // shown, e.g. "{{-2wek}}" as "-2 weeks". The sign here comes from
                                // the presence of "+", whereas formatValue checks for "-".
                                if (interval == 0) {
                                    // Display "today" for 0 days.
                                    retVal = ctx.getString(R.string.label_today);
                                } else {
                                    SpannableStringBuilder buf = new SpannableStringBuilder();
                                    retVal = buf;
                                    if (value.contains("+")) {
                                        buf.append("+");
                                    } else {
                                        buf.append("-");
                                    }
                                    buf.append(interval + "");
                                    buf.append(" ");
                                    if (value.contains("day")) {
                                        buf.append(ctx.getText(interval == 1 ? R.string.label_day
                                                : R.string.label_days));
                                    } else {
                                        buf.append(ctx.getText(interval == 1 ? R.string.label_week
                                                : R.string.label_weeks));
                                    }
                                }
                            } else {
                                // This is a specific date string.
                                long date = PIOUtils.stringToDate(value, true);
                                retVal = new StringBuilder(String.valueOf(UtilsDate.dateToShortString(ctx, date)))
                                        .append(" ").append(UtilsDate.dateToHoursMinutesStr(ctx, date)).toString();
                            }
                            break;
                        case VALUE_TYPE_FOLDER_UID:
                        case VALUE_TYPE_CONTEXT_UID:
                            // Device id 0 means no folder or context.
                            if (Long.parseLong(value) == 0) {
                                retVal = ctx.getString(R.string.label_none);
                            } else {
                                // This is context or project.
                                // Look up its title and account type.
                                ParcelableEntity model = null;
                                SpannableStringBuilder buf = new SpannableStringBuilder();
                                boolean folders = index == INDEX_PROJECT;
                                if (folders) {
                                    model = PIContractUtils.getFolder(ctx, new String[] { "_id",
                                            "folder_title", "account_type" },
                                            Long.parseLong(value));
                                } else {
                                    model = PIContractUtils.getContext(ctx, new String[] {
                                            "_id", "context_title",
                                            "account_type" }, Long.parseLong(value));
                                }
                                buf.append(model.getEntityValues().getAsString(folders ? "folder_title"
                                        : "context_title"));
                                // As in getPossibleValues, the icon span covers the last of the
                                // two spaces.
                                buf.append("  ");
                                int drawSize = Utils.scale(ctx, 20.0f);
                                // Provider icon.
                                switch (model.getEntityValues().getAsInteger("account_type")) {
                                    case 1:
                                        FilteredDrawable drawable = new FilteredDrawable(ctx,
                                                R.drawable.icon_pi_online);
                                        drawable.setBounds(0, 0, drawSize, drawSize);
                                        drawable.setAlpha(128);
                                        buf.setSpan(new ImageSpan(drawable,
                                                DynamicDrawableSpan.ALIGN_BOTTOM),
                                                buf.length() - 1, buf.length(),
                                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        break;
                                    case 2:
                                        FilteredDrawable toodledoDrawable = new FilteredDrawable(
                                                ctx, R.drawable.icon_toodledo);
                                        toodledoDrawable.setBounds(0, 0, drawSize, drawSize);
                                        toodledoDrawable.setAlpha(128);
                                        buf.setSpan(new ImageSpan(toodledoDrawable,
                                                DynamicDrawableSpan.ALIGN_BOTTOM),
                                                buf.length() - 1, buf.length(),
                                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        break;
                                }
                                retVal = buf;
                            }
                            break;
                        case VALUE_TYPE_NUMBER:
                            switch (index) {
                                // The action value indexes LABELS_ACTION directly, while priority
                                // is converted first. Progress has no label and falls back to the
                                // raw value.
                                case INDEX_ACTION:
                                    retVal = ctx.getString(ModelTask.LABELS_ACTION[Integer
                                            .parseInt(value)]);
                                    break;
                                case INDEX_PRIORITY:
                                    // Convert server values to device before lookup.
                                    int importance = ModelPIOTask.priorityServerToDevice(Integer.parseInt(value));
                                    retVal = ctx.getString(ModelTask.LABELS_IMPORTANCE[importance]);
                                    break;
                            }
                            break;
                        case VALUE_TYPE_STRING:
                            retVal = new StringBuilder("\"").append(value).append("\"").toString();
                            break;
                    }
                    if (retVal == null) {
                        retVal = value;
                    }
                } catch (Exception e) {
                }
            }
            return retVal;
        }

        /**
         * Convert this predicate to display rule notation.
         * 
         * @param buf Where to place values
         * @param ctx Context
         * @throws JSONException
         */
        public void toCS(SpannableStringBuilder buf, Context ctx) throws JSONException {
            int index = getFieldIndex(mLeft);
            String value;
            // Append field name.
            buf.append(value = ctx.getString(FIELD_LABELS[index]));
            // Set bold style for field name text.
            buf.setSpan(new StyleSpan(Typeface.BOLD), buf.length() - value.length(), buf.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            buf.setSpan(new ForegroundColorSpan(ThemePrefs.getInstance(ctx).getColor(
                    ThemePrefs.COLOR_SEPARATORS)), buf.length() - value.length(), buf.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            buf.append(" ");
            // An empty right value shows the field's "not set" text whatever the operator.
            if (TextUtils.isEmpty(mRight)) {
                buf.append(ctx.getString(NULL_OPERATORS[index]));
            } else {
                boolean found = false;
                // Append operator name.
                if (!mOperator.equals(OPERATOR_BETWEEN)) {
                    List<Pair<String, Integer>> operatorNames = OPERATOR_NAMES.get(index);
                    for (Pair<String, Integer> name : operatorNames) {
                        if (name.first.equals(mOperator)) {
                            buf.append(ctx.getString(name.second));
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // No display equivalent was found.
                        buf.append(mOperator);
                    }
                } else {
                    buf.append(ctx.getString(R.string.label_sg_is_in));
                }
                buf.append(" ");
                // Append value name(s).
                int valueStart = buf.length();
                // A range is shown as "{lower, upper}".
                if (TextUtils.isEmpty(mRightExtra)) {
                    // This is a single value.
                    CharSequence displayValue = getDisplayRight(ctx, mRight);
                    buf.append(displayValue);
                } else {
                    // This is a range.
                    buf.append("{");
                    buf.append(getDisplayRight(ctx, mRight));
                    buf.append(", ");
                    buf.append(getDisplayRight(ctx, mRightExtra));
                    buf.append("}");
                }
                // The value gets the same bold style and theme color as the field name.
                buf.setSpan(new StyleSpan(Typeface.BOLD), valueStart, buf.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                buf.setSpan(new ForegroundColorSpan(ThemePrefs.getInstance(ctx).getColor(
                        ThemePrefs.COLOR_SEPARATORS)), valueStart, buf.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * A single "AND" list of comparison predicates.
     * 
     */
    public static class PredicateAndList extends ArrayList<ComparisonPredicate> {
        /** Default constructor used to create empty list. */
        public PredicateAndList() {
        }

        /**
         * Construct a list of comparison predicates. This must be a list of predicates joined by
         * "AND" condition. For "OR" conditions use {@link PredicateOrList}.
         * 
         * @param json JSON for a single "AND" predicate
         * @throws JSONException
         */
        public PredicateAndList(JSONObject json) throws JSONException {
            // Only an exact "OR" type is rejected. Each sub-predicate must be a comparison
            // predicate, otherwise init throws and the whole parse fails.
            JSONObject jPredicate = json.getJSONObject(JSON_COMPOUND_PREDICATE);
            if (jPredicate.getString(JSON_TYPE).equals(PREDICATE_TYPE_OR)) {
                throw new JSONException("AND predicate type expected");
            }
            JSONArray jSubPredicates = jPredicate.getJSONArray(JSON_SUB_PREDICATES);
            for (int i = 0; i < jSubPredicates.length(); i++) {
                add(new ComparisonPredicate(jSubPredicates.getJSONObject(i)));
            }
        }

        /**
         * Convert fields related to contexts and projects from server IDs to device IDs. Server
         * values are used in the predicate.
         * 
         * @param contextIndex Bi-directional context index
         * @param folderIndex Bi-directional folder index
         */
        public void convertServerToDevice(BiMap<String, Long> contextIndex,
                BiMap<String, Long> folderIndex) {
            // Walks from the end so remove(i) does not shift items not yet visited. A group may
            // end up empty.
            for (int i = size() - 1; i >= 0; i--) {
                ComparisonPredicate cp = get(i);
                if (!cp.convertServerToDevice(contextIndex, folderIndex)) {
                    remove(i);
                }
            }
        }

        /**
         * Convert fields related to contexts and projects from device IDs to server IDs.
         * 
         * @param contextIndex Bi-directional context index
         * @param folderIndex Bi-directional folder index
         */
        public void convertDeviceToServer(BiMap<String, Long> contextIndex,
                BiMap<String, Long> folderIndex) {
            // Walks from the end for the same reason as the server-to-device pass.
            for (int i = size() - 1; i >= 0; i--) {
                ComparisonPredicate cp = get(i);
                if (!cp.convertDeviceToServer(contextIndex, folderIndex)) {
                    remove(i);
                }
            }
        }

        /**
         * @return JSON for a single "AND" predicate
         * @throws JSONException
         */
        public JSONObject toJson() throws JSONException {
            // An empty group gives null.
            JSONObject retVal = null;
            if (!isEmpty()) {
                JSONArray jSubPredicates = new JSONArray();
                for (ComparisonPredicate cp : this) {
                    jSubPredicates.put(cp.toJson());
                }
                JSONObject jPredicate = new JSONObject();
                jPredicate.put(JSON_SUB_PREDICATES, jSubPredicates);
                jPredicate.put(JSON_TYPE, PREDICATE_TYPE_AND);
                retVal = new JSONObject();
                retVal.put(JSON_COMPOUND_PREDICATE, jPredicate);
            }
            return retVal;
        }

        /**
         * Format "AND" condition for display.
         * 
         * @param ctx Context
         * @param buf Where to place resulting string
         * @throws JSONException
         */
        public void toCS(SpannableStringBuilder buf, Context ctx) throws JSONException {
            for (int i = 0; i < size(); i++) {
                // Add "and" between conditions.
                if (i != 0) {
                    // "and" is set at 80% size between comparisons.
                    buf.append(" ");
                    CharSequence andCS;
                    buf.append(andCS = ctx.getText(R.string.label_and));
                    buf.setSpan(new RelativeSizeSpan(0.8f), buf.length() - andCS.length(),
                            buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    buf.append(" ");
                }
                ComparisonPredicate cp = get(i);
                cp.toCS(buf, ctx);
            }
        }
    }

    /**
     * A list of "AND" lists of comparison predicates.
     * 
     */
    public static class PredicateOrList extends ArrayList<PredicateAndList> {
        /** Default constructor used to create empty list. */
        public PredicateOrList() {
        }

        /**
         * Construct a list of "AND" lists of comparison predicates. This must be a list of
         * predicates joined by "AND" conditions which are then joined by "OR" conditions.
         * 
         * @param json JSON for "OR" list of predicates
         * @throws JSONException
         */
        public PredicateOrList(JSONObject json) throws JSONException {
            // Only an exact "AND" type is read as a single group. Any other type is read as an OR
            // of groups, each of which must be a compound, so a bare comparison directly under OR
            // fails the parse.
            JSONObject jPredicate = json.getJSONObject(JSON_COMPOUND_PREDICATE);
            if (jPredicate.getString(JSON_TYPE).equals(PREDICATE_TYPE_AND)) {
                // There is only a single "AND" predicate here.
                add(new PredicateAndList(json));
            } else {
                JSONArray jSubPredicates = jPredicate.getJSONArray(JSON_SUB_PREDICATES);
                for (int i = 0; i < jSubPredicates.length(); i++) {
                    add(new PredicateAndList(jSubPredicates.getJSONObject(i)));
                }
            }
        }

        /**
         * Convert fields related to contexts and projects from server IDs to device IDs. Server
         * values are used in the predicate.
         * 
         * @param contextIndex Bi-directional context index
         * @param folderIndex Bi-directional folder index
         */
        public void convertServerToDevice(BiMap<String, Long> contextIndex,
                BiMap<String, Long> folderIndex) {
            // Groups emptied by dropped predicates stay in the list.
            for (PredicateAndList cps : this) {
                cps.convertServerToDevice(contextIndex, folderIndex);
            }
        }

        /**
         * Convert fields related to contexts and projects from device IDs to server IDs.
         * 
         * @param contextIndex Bi-directional context index
         * @param folderIndex Bi-directional folder index
         */
        public void convertDeviceToServer(BiMap<String, Long> contextIndex,
                BiMap<String, Long> folderIndex) {
            for (PredicateAndList cps : this) {
                cps.convertDeviceToServer(contextIndex, folderIndex);
            }
        }

        /**
         * @return JSON for the "OR" list of predicates, or null if empty or on error
         */
        public JSONObject toJson() {
            JSONObject retVal = null;
            try {
                // A single group is written without an OR wrapper, matching how the constructor
                // reads a lone AND. An empty list gives null, as does any error.
                if (size() == 0) {
                    retVal = null;
                } else if (size() == 1) {
                    retVal = get(0).toJson();
                } else {
                    JSONArray jSubPredicates = new JSONArray();
                    for (PredicateAndList cps : this) {
                        jSubPredicates.put(cps.toJson());
                    }
                    JSONObject jPredicate = new JSONObject();
                    jPredicate.put(JSON_SUB_PREDICATES, jSubPredicates);
                    jPredicate.put(JSON_TYPE, PREDICATE_TYPE_OR);
                    retVal = new JSONObject();
                    retVal.put(JSON_COMPOUND_PREDICATE, jPredicate);
                }
            } catch (Exception e) {
                retVal = null;
            }
            return retVal;
        }

        /**
         * Format "OR" condition for display.
         * 
         * @param ctx Context
         * @return Formatted predicate.
         * @throws JSONException
         */
        public CharSequence toCS(Context ctx) throws JSONException {
            SpannableStringBuilder buf = new SpannableStringBuilder();
            for (int i = 0; i < size(); i++) {
                // Add "or" line between conditions.
                if (i != 0) {
                    // Each "or" sits on its own line at 80% size.
                    buf.append("\n");
                    CharSequence orCS;
                    buf.append(orCS = ctx.getText(R.string.label_or));
                    buf.setSpan(new RelativeSizeSpan(0.8f), buf.length() - orCS.length(),
                            buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    buf.append("\n");
                }
                PredicateAndList cps = get(i);
                cps.toCS(buf, ctx);
            }
            return buf;
        }
    }
}
