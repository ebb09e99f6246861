/*
 * Stores HTTP DNS state in SQLite: ip_info rows keyed by host, carrier, DNS type, IP and port;
 * domain_unit rows keyed by domain and operator group; and a white_list of hosts. Every write runs
 * through write inside one transaction and logs errors instead of throwing them. Every query
 * catches its own errors and answers null or an empty list. create hands out one shared instance
 * per database file.
 */
package com.heytap.httpdns

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.heytap.common.Logger
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import okhttp3.httpdns.IpInfo
import java.util.concurrent.ConcurrentHashMap

/** The HTTP DNS database: each host's IPs, unit sets and the white list. */
class DnsDao private constructor(context: Context, private val logger: Logger?, name: String) :
    SQLiteOpenHelper(context, name, null, 1) {

    /**
     * The queries select all columns and read them by position, so the column order here fixes
     * their cursor indices.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE ip_info (host TEXT, carrier TEXT, dns_type INTEGER, ip TEXT, port INTEGER, ttl INTEGER," +
                " weight INTEGER, dn_unit_set TEXT, fail_count INTEGER, fail_time INTEGER, fail_msg TEXT," +
                " expire INTEGER, PRIMARY KEY (host, carrier, dns_type, ip, port))"
        )
        db.execSQL(
            "CREATE TABLE domain_unit (domain TEXT, operator TEXT, adg TEXT, dn_unit_set TEXT," +
                " dn_timeout INTEGER, PRIMARY KEY (domain, operator))"
        )
        db.execSQL("CREATE TABLE white_list (host TEXT PRIMARY KEY)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * If block throws, setTransactionSuccessful is skipped and endTransaction rolls every step
     * back. That exception, like one from opening the database, is only logged, so callers never
     * learn that a write failed.
     */
    private fun write(block: SQLiteDatabase.() -> Unit) {
        try {
            val db = writableDatabase
            db.beginTransaction()
            try {
                db.block()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            logger?.warn("DnsDao", "write failed", e)
        }
    }

    /**
     * CONFLICT_REPLACE on the key (host, carrier, dns_type, ip, port) overwrites the row for the
     * same IP and port instead of adding a second one.
     */
    private fun SQLiteDatabase.replace(info: IpInfo) = insertWithOnConflict("ip_info", null, ContentValues().apply {
        put("host", info.getHost()); put("carrier", info.getCarrier()); put("dns_type", info.getDnsType())
        put("ip", info.getIp()); put("port", info.getPort()); put("ttl", info.getTtl()); put("weight", info.getWeight())
        put("dn_unit_set", info.getDnUnitSet()); put("fail_count", info.getFailCount()); put("fail_time", info.getFailTime())
        put("fail_msg", info.getFailMsg()); put("expire", info.getExpire())
    }, SQLiteDatabase.CONFLICT_REPLACE)

    /** Replaces the stored IPs of the info's host, carrier and type with its list. */
    fun updateAddressInfo(info: AddressInfo) = write {
        // The delete and the inserts share one transaction, so a failed insert leaves the old list
        // rather than none.
        delete("ip_info", "host = ? AND carrier = ? AND dns_type = ?",
            arrayOf(info.getHost(), info.getCarrier(), info.getDnsType().toString()))
        info.getIpList().forEach { replace(it) }
    }

    /** Writes each IP's record (its failures, expiry and weight). */
    fun updateIpInfos(ips: List<IpInfo>) = write { ips.forEach { replace(it) } }

    /**
     * An empty result and a failed query both give null.
     */
    fun queryAddressInfo(host: String, carrier: String, dnsType: Int): AddressInfo? = try {
        readableDatabase.query("ip_info", null, "host = ? AND carrier = ? AND dns_type = ?",
            arrayOf(host, carrier, dnsType.toString()), null, null, null).use { c ->
            val ips = ArrayList<IpInfo>()
            while (c.moveToNext()) {
                // Indices follow the CREATE TABLE order: 3 ip, 4 port, 5 ttl, 6 weight, 7
                // dn_unit_set, 8 fail_count, 9 fail_time, 10 fail_msg, 11 expire.
                ips.add(IpInfo(host, dnsType, c.getLong(5), carrier, c.getString(3), c.getInt(4), c.getInt(6),
                    c.getString(7), c.getInt(8), c.getLong(9), c.getString(10), c.getLong(11)))
            }
            if (ips.isEmpty()) null else AddressInfo(host, dnsType, carrier).apply { setIpList(ips) }
        }
    } catch (e: Exception) {
        logger?.warn("DnsDao", "query ip failed", e)
        null
    }

    fun updateDomainUnit(entity: DomainUnitEntity) = write {
        insertWithOnConflict("domain_unit", null, ContentValues().apply {
            put("domain", entity.domain); put("operator", entity.operator); put("adg", entity.adg)
            put("dn_unit_set", entity.getDnUnitSet()); put("dn_timeout", entity.dnTimeout)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteDomainUnit(host: String, aug: String) = write {
        delete("domain_unit", "domain = ? AND operator = ?", arrayOf(host, aug))
    }

    /**
     * Reads 2 adg, 3 dn_unit_set and 4 dn_timeout by position, and takes domain and operator from
     * the arguments. The key allows one row; no row or an error gives null.
     */
    fun queryDomainUnit(host: String, aug: String): DomainUnitEntity? = try {
        readableDatabase.query("domain_unit", null, "domain = ? AND operator = ?", arrayOf(host, aug),
            null, null, null).use { c ->
            if (c.moveToFirst()) DomainUnitEntity(c.getString(3), c.getLong(4), host, aug, c.getString(2)) else null
        }
    } catch (e: Exception) {
        logger?.warn("DnsDao", "query unit failed", e)
        null
    }

    /**
     * Hosts come back as stored; a failed query gives an empty list, just like an empty table.
     */
    fun queryWhiteList(): List<String> = try {
        readableDatabase.query("white_list", arrayOf("host"), null, null, null, null, null).use { c ->
            ArrayList<String>().apply { while (c.moveToNext()) add(c.getString(0)) }
        }
    } catch (e: Exception) {
        logger?.warn("DnsDao", "query white list failed", e)
        emptyList()
    }

    /** Replaces the stored white list. */
    fun updateWhiteList(hosts: List<String>) = write {
        // Clearing first makes the new list replace the old one; host is the key, so
        // CONFLICT_IGNORE stores [a, a] as one row.
        delete("white_list", null, null)
        hosts.forEach { insertWithOnConflict("white_list", null, ContentValues().apply { put("host", it) },
            SQLiteDatabase.CONFLICT_IGNORE) }
    }

    /** Deletes one host of the white list, or all of it for null. */
    fun deleteWhiteList(host: String?) = write {
        if (host == null) delete("white_list", null, null) else delete("white_list", "host = ?", arrayOf(host))
    }

    companion object {
        /**
         * Keyed by the absolute database path, so all create calls for one file share one helper.
         */
        private val instances = ConcurrentHashMap<String, DnsDao>()

        /** One DAO per database file; an empty [dbName] names it after [appId]. */
        @JvmStatic
        fun create(context: Context, logger: Logger?, dbName: String, appId: String): DnsDao {
            // Example: dbName "" with appId "7" gives httpdns7.db; a non-empty dbName is used as
            // given.
            val name = dbName.ifEmpty { "httpdns$appId.db" }
            return instances.getOrPut(context.getDatabasePath(name).path) { DnsDao(context, logger, name) }
        }
    }
}
