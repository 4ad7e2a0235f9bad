/*
 * Renders a two-list chooser for a multi-valued field. The left list offers the possible values
 * that are not yet chosen, the right list shows the current value, and arrow buttons between them
 * submit the form to move marked entries across. On a submit, getRequestValue asks the top-level
 * view which button was pressed and builds the new value from the entries marked in the matching
 * list, or from no values or all values for the move-all buttons. Rendering and request handling
 * share field names: the right list is posted under the request parameter name and the left list
 * under the full value list key, so each move reads the list it draws from. A button switches to
 * its inactive image when the side it moves from is empty.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.BR;
import org.apache.ecs.html.Option;
import org.apache.ecs.html.Select;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

/**
 * A edit field view that shows a multi select field from which you can select possible (multiple) values. 
 * The selected values can be moved to another form field.
 */
public class SplitMultiSelectEditFieldView extends SelectionEditFieldView {

    /**
     * Key under which the left list of still available values is posted;
     * selectedListByAddingSelectedValues reads the marked entries back under this name.
     */
    private static final String KEY_FULL_VALUE_LIST = "fullValueList";
    /**
     * Constant that defines the name for an user event button that will be evaluate the users
     * selection and move the marked values to the original field.
     */
    public static final String KEY_BUTTON_LEFT = "left";
    /**
     * Constant that defines the name for an user event button that will be evaluate the users
     * selection and move the marked values to the new field.
     */
    public static final String KEY_BUTTON_RIGHT = "right";
    /**
     * Constant that defines the name for an user event button that will be
     * evaluate the users selection and move all the values to the original field.
     */
    public static final String KEY_BUTTON_GLOBAL_LEFT = "globalLeft";
    /**
     * Constant that defines the name for an user event button that will be
     * evaluate the users selection and move all the values to the new field.
     */
    public static final String KEY_BUTTON_GLOBAL_RIGHT = "globalRight";
    /**
     * Image button variant of KEY_BUTTON_LEFT, therefore KEY_BUTTON_LEFT + ".x".
     */
    public static final String KEY_BUTTON_LEFT_X = "left.x";
    /**
     * Image button variant of KEY_BUTTON_RIGHT, therefore KEY_BUTTON_RIGHT + ".x".
     */
    public static final String KEY_BUTTON_RIGHT_X = "right.x";
    /**
     * Image button variant of KEY_BUTTON_GLOBAL_LEFT, therefore KEY_BUTTON_GLOBAL_LEFT + ".x".
     */
    public static final String KEY_BUTTON_GLOBAL_LEFT_X = "globalLeft.x";
    /**
     * Image button variant of KEY_BUTTON_GLOBAL_RIGHT, therefore KEY_BUTTON_GLOBAL_RIGHT + ".x".
     */
    public static final String KEY_BUTTON_GLOBAL_RIGHT_X = "globalRight.x";

    /**
     * Keys of the localized button labels, used only when text buttons are drawn instead of
     * images.
     */
    private static final String LCL_BUTTON_LEFT = "button_left";
    private static final String LCL_BUTTON_RIGHT = "button_right";
    private static final String LCL_BUTTON_GLOBAL_LEFT = "button_global_left";
    private static final String LCL_BUTTON_GLOBAL_RIGHT = "button_global_right";

    /**
     * Headings over the two lists; the header row is drawn only when both are non-null.
     */
    private String leftHeader = null;
    private String rightHeader = null;
    /**
     * Visible height of both select boxes; it stays 0 until set, for instance by the printHTML
     * overload that takes a row count.
     */
    private int numberOfRows;
    /**
     * Image file names per button key, shared by all instances; the inactive map is used when the
     * list a button moves from is empty. Both move-all buttons reuse the single-arrow images.
     */
    private static final Map activeButtonImages = new HashMap(4);
    private static final Map inactiveButtonImages = new HashMap(4);
    /**
     * Whether the extra move-all buttons are drawn and reported as submit buttons; every
     * constructor turns it off.
     */
    private boolean useGlobalShiftButtons;

    private boolean wantTextButtons = false;

    static {
        activeButtonImages.put(KEY_BUTTON_LEFT, "leftArrow.active.gif");
        activeButtonImages.put(KEY_BUTTON_RIGHT, "rightArrow.active.gif");
        activeButtonImages.put(KEY_BUTTON_GLOBAL_LEFT, "leftArrow.active.gif");
        activeButtonImages.put(KEY_BUTTON_GLOBAL_RIGHT, "rightArrow.active.gif");
        inactiveButtonImages.put(KEY_BUTTON_LEFT, "leftArrow.inactive.gif");
        inactiveButtonImages.put(KEY_BUTTON_RIGHT, "rightArrow.inactive.gif");
        inactiveButtonImages.put(KEY_BUTTON_GLOBAL_LEFT, "leftArrow.inactive.gif");
        inactiveButtonImages.put(KEY_BUTTON_GLOBAL_RIGHT, "rightArrow.inactive.gif");
    }

    /**
     * When the top-level view is an EditPage, this key is registered there for comparison without
     * regard to ordering; with any other top-level view nothing is registered.
     */
    private void registerKeyForComparisonIgnoringOrdering(String key) {
        View top = getTopLevelView();
        if (top instanceof EditPage) {
            ((EditPage) top).registerKeyForComparisonIgnoringOrdering(key);
        }
    }

    public SplitMultiSelectEditFieldView(String key) {
        // Starts with no possible values; through the chained constructors each value is also its
        // own title.
        this(key, new ArrayList());
    }

    public SplitMultiSelectEditFieldView(String leftHeader, String rightHeader, String key) {
        this(key, new ArrayList());
        this.leftHeader = leftHeader;
        this.rightHeader = rightHeader;
    }

    public SplitMultiSelectEditFieldView(String key, List values) {
        // Uses each value as its own title.
        this(key, values, values);
    }

    public SplitMultiSelectEditFieldView(String key, List values, List titles) {
        super(key, values, titles);
        // Registration happens only in the constructors that call super, so every constructor
        // chain reaches it exactly once.
        registerKeyForComparisonIgnoringOrdering(key);
        setUseGlobalShiftButtons(false);
    }
    
    public SplitMultiSelectEditFieldView(
        String leftHeader,
        String rightHeader,
        String key,
        List values) {
        this(key, values, values);
        this.leftHeader = leftHeader;
        this.rightHeader = rightHeader;
        setUseGlobalShiftButtons(false);
    }
    
    public SplitMultiSelectEditFieldView(
        String leftHeader,
        String rightHeader,
        String key,
        List values,
        List titles) {
        super(key, values, titles);
        registerKeyForComparisonIgnoringOrdering(key);
        this.leftHeader = leftHeader;
        this.rightHeader = rightHeader;
        setUseGlobalShiftButtons(false);
    }

    // -- numberOfRows --------------------------------------------------------

    /**
     * Returns the number of rows of the HTML select that is drawn.
     * 
     * @return number of rows that belong to the choice box of this parameter
     */
    public int getNumberOfRows() {
        return numberOfRows;
    }

    /**
     * Sets the number of rows of the select from the Option values.
     * 
     * @param n  Number of rows shown at one time.
     */
    public void setNumberOfRows(int n) {
        numberOfRows = n;
    }

    // -- useGlobalShiftButtons ------------------------------------------------

    public boolean getUseGlobalShiftButtons() {
        return useGlobalShiftButtons;
    }

    public void setUseGlobalShiftButtons(boolean use) {
        useGlobalShiftButtons = use;
    }

    // -- user events handling ------------------------------------------------

    private List selectedListByRemovingSelectedValues(RequestParameters requestParameters) {
        // Entries the user marked in the right list, which is posted under the request parameter
        // name.
        Object[] selectedValuesAsArray =
            requestParameters.getAsArray(getRequestParameterName());
        List result;
        List original = (List) getValue();
        // With nothing marked, the current value list is returned as it is. Otherwise the result
        // is a copy without any occurrence of a marked entry; for example, current [a, b, c] with
        // b marked gives [a, c].
        if (selectedValuesAsArray == null) {
            result = original;
        } else {
            List selectedValues = Arrays.asList(selectedValuesAsArray);
            if ((original == null) || (selectedValues == null)) {
                result = original;
            } else {
                result = new ArrayList(original);
                result.removeAll(selectedValues);
            }
        }
        return result;
    }

    private List selectedListByAddingSelectedValues(RequestParameters requestParameters) {
        // Entries the user marked in the left list, which is posted under the full value list
        // name.
        Object[] selectedValuesAsArray =
            requestParameters.getAsArray(getFullQualifiedFieldName(KEY_FULL_VALUE_LIST));
        List result;
        List original = (List) getValue();

        if (selectedValuesAsArray == null) {
            result = original;
        } else {
            // The array is copied into an ArrayList because the fixed-size list from Arrays.asList
            // cannot be shrunk by retainAll.
            List selectedValues = new ArrayList(Arrays.asList(selectedValuesAsArray));
            List possibleValues = getValues();
            // Only entries that are among the possible values are kept.
            selectedValues.retainAll(possibleValues != null ? possibleValues : new ArrayList());
            // selectedValues is never null, so this branch is not reached.
            if (selectedValues == null) {
                result = original;
            } else {
                // Marked entries are appended after the current ones. With current [a], possible
                // [a, b, c] and marked [c, x], the result is [a, c]. A null current value starts
                // from an empty list.
                if (original != null) {
                    result = new ArrayList(original);
                } else {
                    result = new ArrayList();
                }
                result.addAll(selectedValues);
            }
        }
        return result;
    }

    public Object getRequestValue(RequestParameters requestParameters) throws
        NormalErrorException {
        Object result = null;

        // Button names are built from the view path. The .x variants catch image submit inputs,
        // which post their click coordinates under the button name plus .x and .y.
        String prefix = getViewPath() + ".";

        String leftButtonName = prefix + KEY_BUTTON_LEFT;
        String rightButtonName = prefix + KEY_BUTTON_RIGHT;
        String globalLeftButtonName = prefix + KEY_BUTTON_GLOBAL_LEFT;
        String globalRightButtonName = prefix + KEY_BUTTON_GLOBAL_RIGHT;

        String leftButtonX = prefix + KEY_BUTTON_LEFT_X;
        String rightButtonX = prefix + KEY_BUTTON_RIGHT_X;
        String globalLeftButtonX = prefix + KEY_BUTTON_GLOBAL_LEFT_X;
        String globalRightButtonX = prefix + KEY_BUTTON_GLOBAL_RIGHT_X;

        // The checks run left, right, move-all-left, then move-all-right, and the first pressed
        // button wins; with no button pressed the current value is kept.
        if ((getFromTopLevelView(leftButtonName) != null) || (getFromTopLevelView(leftButtonX) != null)) {
            result = selectedListByRemovingSelectedValues(requestParameters);
        } else if ((getFromTopLevelView(rightButtonName) != null) || (getFromTopLevelView(rightButtonX) != null)) {
            result = selectedListByAddingSelectedValues(requestParameters);
        } else if ((getFromTopLevelView(globalLeftButtonName) != null) || (getFromTopLevelView(globalLeftButtonX) != null)) {
            // Moving everything back leaves no selection, represented as null rather than as an
            // empty list.
            result = null;
        } else if ((getFromTopLevelView(globalRightButtonName) != null) || (getFromTopLevelView(globalRightButtonX) != null)) {
            // Moving everything to the right makes the selection the full list of possible values.
            result = getValues();
        } else {
            result = getValue();
        }
        return result;
    }

    /**
     * Lists the names that count as submit buttons for this field; the move-all names are included
     * only when those buttons are drawn.
     */
    public List getSubmitButtonNames() {
        List list = new ArrayList();

        list.add(getFullQualifiedFieldName(KEY_BUTTON_LEFT));
        list.add(getFullQualifiedFieldName(KEY_BUTTON_RIGHT));
        if (getUseGlobalShiftButtons()) {
            list.add(getFullQualifiedFieldName(KEY_BUTTON_GLOBAL_LEFT));
            list.add(getFullQualifiedFieldName(KEY_BUTTON_GLOBAL_RIGHT));
        }
        return list;
    }

    // -- private interface ----------------------------------------------------

    private Option getOptionElement(String value) {
        // The option carries the raw value and shows the title from getTitleForValue, which falls
        // back to the value when no title is mapped.
        String title = getTitleForValue(value);
        Option result = new Option(value);
        result.addElement(title.toString());
        return result;
    }

    /**
     * Possible values minus the current selection, as a fresh copy that the caller may sort; null
     * when there are no possible values.
     */
    private List getFullValueList() {
        List result = getValues();
        if (result != null) {
            result = new ArrayList(result);
            List curr = (List) getValue();
            if (curr != null) {
                result.removeAll(curr);
            }
        }
        return result;
    }

    private Select fullValueListElement() {
        Select result = new Select(getFullQualifiedFieldName(KEY_FULL_VALUE_LIST), getNumberOfRows());
        List fullList = getFullValueList();
        // Sorting works on the copy from getFullValueList, so the order of getValues() is left
        // unchanged. Each entry must be a String for the cast below.
        sortAccordingToLocale(fullList);
        Iterator i = fullList.iterator();
        String value;
        result.setMultiple(true);

        while (i.hasNext()) {
            value = (String) i.next();
            result.addElement(getOptionElement(value));
        }

        return result;
    }

    private Select selectedValueListElement() {
        // The right list is named like the field itself, so its marked entries arrive under the
        // request parameter name read when moving left. It keeps the stored order of the value
        // instead of being sorted.
        Select result = new Select(getRequestParameterName(), getNumberOfRows());
        List currentSelection = (List) getValue();
        result.setMultiple(true);
        if (currentSelection != null) {
            Iterator i = currentSelection.iterator();

            String value;
            while (i.hasNext()) {
                value = (String) i.next();
                result.addElement(getOptionElement(value));
            }
        }

        return result;
    }

    private TD fullValueListCell() {
        TD result = new TD();

        // Both lists span two rows, so the right-arrow cell in row one and the left-arrow cell in
        // row two stack between them.
        result.setRowSpan(2);
        result.addElement(fullValueListElement());
        return result;
    }

    private TD selectedValueListCell() {
        TD result = new TD();

        result.setRowSpan(2);
        result.addElement(selectedValueListElement());
        return result;
    }

    /**
     * Left buttons move entries out of the selection, so they are drawn inactive when the
     * selection is null or empty.
     */
    private boolean wantsReadOnlyLeftButtons() {
        List sel = (List) getValue();
        return (sel == null) || (sel.size() == 0);
    }

    /**
     * Right buttons draw from the still available values and are inactive when none are left, for
     * instance when every possible value is already selected.
     */
    private boolean wantsReadOnlyRightButtons() {
        List sel = getFullValueList();
        return (sel == null) || (sel.size() == 0);
    }

    private String getSubmitButtonAsHTML(
        String key,
        String buttonTextKey,
        boolean readOnly) {
        String result;
        // The cast requires the top-level view to be a StatelessPage, which resolves image file
        // names to URLs.
        StatelessPage topLevelView = (StatelessPage) getTopLevelView();

        // readOnly only picks which image map is used; the button keeps the same name either way.
        Map buttons = readOnly ? inactiveButtonImages : activeButtonImages;
        String imageFile = (String) buttons.get(key);
        // Text buttons show the localized label and image buttons show the page-resolved image; in
        // both cases the input is named by the fully qualified button key.
        if (wantTextButtons) {
            result =
                getSubmitButtonAsHTML(
                    getFullQualifiedFieldName(key),
                    getLocalizedString(buttonTextKey));
        } else {
            result =
                getImageSubmitButtonAsHTML(
                    getFullQualifiedFieldName(key),
                    topLevelView.getImageURL(imageFile));
        }
        return result;
    }

    private TD leftButtonCell() {
        TD result = new TD();
        result.setAlign("center");
        // Top alignment in the second row puts the left arrows right below the bottom-aligned
        // right arrows of the first row.
        result.setVAlign("top");
        // On this side the move-all button goes above the single-step button.
        if (getUseGlobalShiftButtons()) {
            result.addElement(
                getSubmitButtonAsHTML(
                    KEY_BUTTON_GLOBAL_LEFT,
                    LCL_BUTTON_GLOBAL_LEFT,
                    wantsReadOnlyLeftButtons()));
            result.addElement(new BR());
        }
        result.addElement(
            getSubmitButtonAsHTML(
                KEY_BUTTON_LEFT,
                LCL_BUTTON_LEFT,
                wantsReadOnlyLeftButtons()));
        return result;
    }

    private TD rightButtonCell() {
        TD result = new TD();
        result.setAlign("center");
        result.setVAlign("bottom");
        result.addElement(
            getSubmitButtonAsHTML(
                KEY_BUTTON_RIGHT,
                LCL_BUTTON_RIGHT,
                wantsReadOnlyRightButtons()));

        // On this side the move-all button goes below the single-step button, mirroring the left
        // cell.
        if (getUseGlobalShiftButtons()) {
            result.addElement(new BR());
            result.addElement(
                getSubmitButtonAsHTML(
                    KEY_BUTTON_GLOBAL_RIGHT,
                    LCL_BUTTON_GLOBAL_RIGHT,
                    wantsReadOnlyRightButtons()));
        }
        return result;
    }

    /**
     * Builds a borderless table with an optional header row. Row one holds the left list, the
     * right-button cell and the right list. Row two holds only the left-button cell, which lands
     * in the middle column because both lists span two rows.
     */
    protected String editableValueAsHTML() {
        Table result = new Table(0);
        TR row1 = new TR();
        TR row2 = new TR();


        if (leftHeader != null && rightHeader != null) {
            TR headerRow = new TR();
            TD cellLeftHeader = new TD();
            TD cellRightHeader = new TD();

            cellLeftHeader.addElement("<b>" + leftHeader + "</b>");
            cellRightHeader.addElement("<b>" + rightHeader + "</b>");
            headerRow.addElement(cellLeftHeader);
            // An empty middle cell keeps each heading above its own list.
            headerRow.addElement(new TD());
            headerRow.addElement(cellRightHeader);
            result.addElement(headerRow);
        }

        row1.addElement(fullValueListCell());
        row1.addElement(rightButtonCell());
        row1.addElement(selectedValueListCell());

        row2.addElement(leftButtonCell());
        result.addElement(row1);
        result.addElement(row2);

        return result.toString();
    }

    // -- public interface ----------------------------------------------------

    public void printHTML(
        JspWriter out,
        HttpServletRequest request,
        HttpServletResponse response,
        int numberOfRows)
        throws IOException, ServletException {
        // The row count is stored on the view, so it also applies to later renderings.
        setNumberOfRows(numberOfRows);
        printHTML(out, request, response);
    }

    /**
     * Looks the title up in the values map. An unmapped value is shown as itself; with verbose
     * options, a mapped value is shown as the value followed by its title in parentheses, such as
     * a (Alpha).
     */
    protected String getTitleForValue(String value) {
        String result = (String) getValuesMap().get(value);
        if (result == null) {
            result = value;
        } else {
            if (getShowsVerboseOptions()) {
                result = value + " (" + result + ")";
            }
        }
        return result;
    }
}
