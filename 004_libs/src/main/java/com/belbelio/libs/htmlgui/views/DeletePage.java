package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.util.InternalImplementationError;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dieser Dialog wird benutzt, um Objekte zu löschen.
 */
public abstract class DeletePage extends FormPage {

    public static final String KEY_OBJECT_ID = "objectId";

    private static final String LCL_REALLY_DELETE = "really_delete_";

    protected String getObjectId() {
        return (String) getMicrotran().getAttribute(KEY_OBJECT_ID);
    }

    /**
     * Diese Implementierung prüft zuerst, ob eine Objekt-ID vorliegt.
     * Anschliessend werden die Werte für die Fetch-Keys geholt; gibt es keine,
     * enthält der Datenspeicher nur die Objekt-ID.
     */
    protected Map retrieveDataSource() throws FatalErrorException {
        String objectId = getObjectId();
        Map dataSource;
        // Deleting requires an object id in the transaction; without one this is an implementation
        // error, not a user error.
        if (objectId != null) {
            List keys = getFetchKeys();
            // With no fetch keys the data source holds only the object id.
            if (keys != null && keys.size() > 0) {
                dataSource = getValues(keys);
            } else {
                dataSource = new HashMap();
                dataSource.put(KEY_OBJECT_ID, objectId);
            }
        } else {
            throw new InternalImplementationError(this, "missing object id for edit page");
        }
        return dataSource;
    }

    /**
     * Retrieve values from storage.
     */
    protected abstract Map getValues(List keys) throws FatalErrorException;

    /**
     * Returns the keys which must be fetched for any of the views in this edit-page.
     * If each key-value-based view delivers a view item, this method could
     * be implemented as a simple delegation. Otherwise this method may have
     * views for fetching themselves.
     */
    protected abstract List getFetchKeys();

    protected abstract String getClassNameOfObject();

    /**
     * Liefert die lokalisierte Sicherheitsabfrage zum Löschen des Objekts.
     */
    protected String getLocalizedQuestion() {
        // The class name is lowercased and appended to the key, so "Document" looks up
        // "really_delete_document"; a null name falls back to "object".
        String className = getClassNameOfObject();
        if (className == null) {
            className = "object";
        }
        return getLocalizedString(LCL_REALLY_DELETE + className.toLowerCase());
    }

    /**
     * Liefert die Html Kodierung eines Paares von Buttons miteinander,  mit denen das Löschen bestätigt oder
     * abgebrochen werden kann.<br>
     */
    protected String getSubmitButtons() {
        return getOkButtonAsHTML() + "\n" + getAbortButtonAsHTML();
    }

    /**
     * Liefert die URL, mit der nach einem fatalen Fehler fortgefahren wird.
     */
    protected HTTPURL getFatalErrorContinuationURL() {
        return getMicrotran().getAfterAbortionURL();
    }

    protected void commitDataSources() throws LocalizableException {
        // Fatal errors from the deletion get the after-abort URL set before rethrow, so the user
        // returns to where an abort would lead.
        try {
            deleteObjectWithObjectId(getObjectId());
        } catch (FatalErrorException e) {
            e.setContinuationURL(getFatalErrorContinuationURL());
            throw e;
        }
    }

    protected abstract void deleteObjectWithObjectId(String objectId)
        throws LocalizableException;
}
