/*
 * Creates new, empty builders for the android.net.http connection-migration, DNS, stale-DNS and
 * QUIC option types. Callers set options and build them themselves. The object keeps no state, so
 * calls may come in any order.
 */
package okio

import android.net.http.ConnectionMigrationOptions
import android.net.http.DnsOptions
import android.net.http.QuicOptions

object `NioSystemFileSystem$$ExternalSyntheticApiModelOutline6` {
  @JvmStatic
  fun newConnectionMigrationOptionsBuilder(): ConnectionMigrationOptions.Builder {
    return ConnectionMigrationOptions.Builder()
  }

  @JvmStatic
  fun newDnsOptionsBuilder(): DnsOptions.Builder {
    return DnsOptions.Builder()
  }

  @JvmStatic
  fun newStaleDnsOptionsBuilder(): DnsOptions.StaleDnsOptions.Builder {
    return DnsOptions.StaleDnsOptions.Builder()
  }

  @JvmStatic
  fun newQuicOptionsBuilder(): QuicOptions.Builder {
    return QuicOptions.Builder()
  }
}
