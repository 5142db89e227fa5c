/*
 * Implements the leaderboard database that Room opens: it creates or drops the single leaderboard
 * table, checks that the table in the file matches the entity's columns, and registers that table
 * for change tracking. Room calls the open delegate's hooks as the file is created, migrated,
 * validated and opened, and onOpen starts the invalidation tracker so that observers learn about
 * writes. One DAO is created lazily and shared. No type converters, auto-migrations, views or
 * foreign keys are declared, so those hooks return empty collections.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.TableInfo.ForeignKey
import androidx.room.util.TableInfo.Index
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName"])
public class LeaderboardDatabase_Impl : LeaderboardDatabase() {
  /**
   * Built on the first leaderboardDao() call and reused on every later call.
   */
  private val _leaderboardDao: Lazy<LeaderboardDao> = lazy {
    LeaderboardDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version must equal the @Database version; the first hash is the same value that
    // createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "d1c69f3f6d013d229695bde100791ed9", "bcbe91eac8c652bf0b3989c9f1f847e7") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The columns mirror LeaderboardEntry: the Boolean is stored as INTEGER, and googleEmail
        // is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `leaderboard` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playerName` TEXT NOT NULL, `score` INTEGER NOT NULL, `level` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `isGoogleAccount` INTEGER NOT NULL, `googleEmail` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id 42 with INSERT OR REPLACE keeps a single identity row, even if this runs
        // again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd1c69f3f6d013d229695bde100791ed9')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `leaderboard`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Without this, writes to leaderboard would not make the getTop10 Flow emit again.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears full-text-search sync triggers before migrating; this schema declares no FTS
        // tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected table description and compares it with what read() finds in the file;
      // any difference in column type, nullability or primary-key position fails validation, with
      // both descriptions in the message.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsLeaderboard: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments: name, type, not-null flag, primary-key position (1 for id, 0 for every other
        // column) and default value.
        _columnsLeaderboard.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLeaderboard.put("playerName", Column("playerName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeaderboard.put("score", Column("score", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeaderboard.put("level", Column("level", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeaderboard.put("timestamp", Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeaderboard.put("isGoogleAccount", Column("isGoogleAccount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLeaderboard.put("googleEmail", Column("googleEmail", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Both sets stay empty, matching a table that has no foreign keys and no indices.
        val _foreignKeysLeaderboard: MutableSet<ForeignKey> = mutableSetOf()
        val _indicesLeaderboard: MutableSet<Index> = mutableSetOf()
        val _infoLeaderboard: TableInfo = TableInfo("leaderboard", _columnsLeaderboard,
            _foreignKeysLeaderboard, _indicesLeaderboard)
        val _existingLeaderboard: TableInfo = read(connection, "leaderboard")
        if (!_infoLeaderboard.equals(_existingLeaderboard)) {
          return ValidationResult(false, """
              |leaderboard(com.example.data.LeaderboardEntry).
              | Expected:
              |""".trimMargin() + _infoLeaderboard + """
              |
              | Found:
              |""".trimMargin() + _existingLeaderboard)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only leaderboard is observed, with no shadow tables or views.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "leaderboard")
  }

  public override fun clearAllTables() {
    // false means there are no foreign-key constraints to suspend while the table is cleared.
    super.performClear(false, "leaderboard")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers whatever converters the DAO implementation reports as required.
    _typeConvertersMap.put(LeaderboardDao::class, LeaderboardDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built DAO every time.
   */
  public override fun leaderboardDao(): LeaderboardDao = _leaderboardDao.value
}
