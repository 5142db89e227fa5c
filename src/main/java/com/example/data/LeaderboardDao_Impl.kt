package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName"])
public class LeaderboardDao_Impl(
  __db: RoomDatabase,
) : LeaderboardDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLeaderboardEntry: EntityInsertAdapter<LeaderboardEntry>
  init {
    this.__db = __db
    this.__insertAdapterOfLeaderboardEntry = object : EntityInsertAdapter<LeaderboardEntry>() {
      // nullif(?, 0) lets an id of 0 take the next AUTOINCREMENT key.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `leaderboard` (`id`,`playerName`,`score`,`level`,`timestamp`,`isGoogleAccount`,`googleEmail`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LeaderboardEntry) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.playerName)
        statement.bindLong(3, entity.score.toLong())
        statement.bindLong(4, entity.level.toLong())
        statement.bindLong(5, entity.timestamp)
        statement.bindLong(6, if (entity.isGoogleAccount) 1L else 0L)
        val _tmpGoogleEmail: String? = entity.googleEmail
        if (_tmpGoogleEmail == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpGoogleEmail)
        }
      }
    }
  }

  public override suspend fun insert(entry: LeaderboardEntry): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfLeaderboardEntry.insert(_connection, entry)
  }

  public override fun getTop10(): Flow<List<LeaderboardEntry>> {
    val _sql: String = "SELECT * FROM leaderboard ORDER BY score DESC, timestamp ASC LIMIT 10"
    // The table name makes the Flow run the query again after each change to leaderboard.
    return createFlow(__db, false, arrayOf("leaderboard")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPlayerName: Int = getColumnIndexOrThrow(_stmt, "playerName")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsGoogleAccount: Int = getColumnIndexOrThrow(_stmt, "isGoogleAccount")
        val _columnIndexOfGoogleEmail: Int = getColumnIndexOrThrow(_stmt, "googleEmail")
        val _result: MutableList<LeaderboardEntry> = mutableListOf()
        while (_stmt.step()) {
          val _tmpGoogleEmail: String? = if (_stmt.isNull(_columnIndexOfGoogleEmail)) null else
              _stmt.getText(_columnIndexOfGoogleEmail)
          _result.add(LeaderboardEntry(
              _stmt.getLong(_columnIndexOfId).toInt(),
              _stmt.getText(_columnIndexOfPlayerName),
              _stmt.getLong(_columnIndexOfScore).toInt(),
              _stmt.getLong(_columnIndexOfLevel).toInt(),
              _stmt.getLong(_columnIndexOfTimestamp),
              _stmt.getLong(_columnIndexOfIsGoogleAccount).toInt() != 0,
              _tmpGoogleEmail))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getBestScoreForGoogleUser(email: String): Int? {
    val _sql: String =
        "SELECT MAX(score) FROM leaderboard WHERE isGoogleAccount = 1 AND googleEmail = ?"
    return performSuspending(__db, true, false) { _connection ->
      readNullableInt(_connection.prepare(_sql), email)
    }
  }

  public override suspend fun getBestScoreForGuestUser(name: String): Int? {
    val _sql: String = "SELECT MAX(score) FROM leaderboard WHERE isGoogleAccount = 0 AND playerName = ?"
    return performSuspending(__db, true, false) { _connection ->
      readNullableInt(_connection.prepare(_sql), name)
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM leaderboard"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds the one argument, and reads the single column of the single row; SQL NULL gives null.
   */
  private fun readNullableInt(_stmt: SQLiteStatement, _arg: String): Int? {
    try {
      _stmt.bindText(1, _arg)
      return if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0).toInt() else null
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
