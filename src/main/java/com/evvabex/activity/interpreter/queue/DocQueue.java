/*
 * A Vector of Doc objects that stamps each added document with a queue id built from its URI and
 * the current time, and finds documents by that queue id or by document id, both compared
 * case-insensitively.
 */
package com.evvabex.activity.interpreter.queue;

import com.evvabex.activity.interpreter.session.Doc;

import java.util.Vector;

public class DocQueue extends Vector<Doc> {
    public void addDoc(Doc doc) {
        add(doc);
        // Two docs with the same URI added in the same millisecond get equal ids, and lookup then
        // returns the earlier one.
        doc.setDocQueueId(doc.getUri() + "_" + System.currentTimeMillis());
    }

    public Doc getDocByQueueId(String queueId) {
        if (size() == 0 || queueId == null)
            return null;
        for (int i = 0; i < size(); i++) {
            if (get(i).getDocQueueId().equalsIgnoreCase(queueId))
                return get(i);
        }
        return null;
    }

    public Doc getDocumentById(String docId) {
        if (size() == 0 || docId == null)
            return null;
        for (int i = 0; i < size(); i++) {
            if (get(i) == null || get(i).getDocId() == null) {
                continue;
            }
            if (get(i).getDocId().equalsIgnoreCase(docId))
                return get(i);
        }
        return null;
    }
}
