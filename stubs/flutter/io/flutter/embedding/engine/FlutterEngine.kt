// Stand-in for the Flutter engine (no Dart VM here). Starting it plays the Dart side's start-up part that the
// Android code relies on: the Dart side owns galleryFlutter.db and creates it from the schema the app ships.
package io.flutter.embedding.engine

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {

    val dartExecutor = DartExecutor()

    init {
        val dbFile = context.getDatabasePath("galleryFlutter.db")
        if (!dbFile.exists()) {
            dbFile.parentFile?.mkdirs()
            val schema = context.assets.open("schema.sql").bufferedReader().use { it.readText() }
            val db = SQLiteDatabase.openOrCreateDatabase(dbFile, null)
            for (statement in schema.split(";")) {
                if (statement.isNotBlank()) db.execSQL(statement)
            }
            db.close()
        }
    }
}
