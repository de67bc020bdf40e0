/*
 * Reads and writes source-to-translation pairs in the trans_vocabulary table of the shared
 * lingo.db helper. The constructor first makes sure the table exists. findBySource then looks up a
 * pair by exact source text, and saveOrUpdate writes one, replacing any row with the same source.
 * Both methods reach the database through LingoDbHelper.getInstance with the stored context.
 */
package app.dictionary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvabex.activity.model.TransVocabulary;
import com.evvabex.activity.utils.Logger;

public class VocabularyDao {
    private Context context;

    private String tableName = "trans_vocabulary";


    /**
     * Creates the table only when tableExists reports it missing; because tableExists also returns
     * false on errors, the create can run again, which the if-not-exists statement tolerates.
     */
    public VocabularyDao(Context context) {
        this.context = context;
        LingoDbHelper dbHelper = LingoDbHelper.getInstance(context);
        if (!dbHelper.tableExists(tableName)) {
            dbHelper.createTable(tableName);
        }
    }

    /**
     * Matches source exactly through a bound parameter; since source is the primary key, at most
     * one row comes back. Returns null when nothing matches or the query throws.
     */
    public TransVocabulary findBySource(String source) {
        SQLiteDatabase db = LingoDbHelper.getInstance(context).getWritableDatabase();
        TransVocabulary transVocabulary = null;
        try {
            String sql = "select source,translation from trans_vocabulary where source=?";
            Cursor cursor = db.rawQuery(sql, new String[]{source});
            while (cursor.moveToNext()) {
                transVocabulary = new TransVocabulary();
                transVocabulary.setWords(cursor.getString(0));
                transVocabulary.setTranslation(cursor.getString(1));
            }
            cursor.close();
        } catch (Exception e) {

        }
        if (null != transVocabulary) {
            Logger.d("[VocabularyDao] find vocabulary:" + transVocabulary.getWords() + "-" + transVocabulary.getTranslation());
        }
        return transVocabulary;
    }

    /**
     * Works as an upsert: CONFLICT_REPLACE removes the existing row with the same source and
     * inserts the new one, so saving "hello" twice keeps only the second translation. getWords
     * supplies the source column.
     */
    public void saveOrUpdate(TransVocabulary transVocabulary) {

        SQLiteDatabase db = LingoDbHelper.getInstance(context).getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("source", transVocabulary.getWords());
        cv.put("translation", transVocabulary.getTranslation());

        Logger.d("[TransVocabularyDao] saveOrUpdate source =" + transVocabulary.getWords() + " - translation:" + transVocabulary.getTranslation());
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }


}
