/*
 * Wraps the platform Wi-Fi peer-to-peer service as a connector that turns its broadcasts and
 * listener callbacks into coroutine-friendly values. When registered with intentFilter, the
 * receiver pushes Wi-Fi state, own-device, connection and peer updates into four conflated
 * channels, so each reader sees only the newest value. Operations that report through listeners
 * (connect, discovery start and stop, group lookup) are suspended with suspendCancellableCoroutine
 * and resumed by small callback classes, with failures becoming IOException. discoveredPeers
 * starts discovery, streams peer sets and stops discovery on exit. close tears down the stored
 * group and the connection before delegating to the parent.
 */
package app.network.wifi

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.util.Log
import app.network.lan.LanConnector
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import java.io.IOException

/**
 * 基于 [WifiP2pManager] 的 [LanConnector] 实现.
 */
class WifiConnector(val context: Context) : LanConnector(), P2pConnector {

    /**
     * Log tag used when peer discovery stops in discoveredPeers.
     */
    private val tag = WifiConnector::class.java.simpleName

    /** Wi-Fi 点对点 */
    val manager = context.applicationContext
        .getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?

    /**
     * 使用时需要 [WifiP2pManager.initialize].
     */
    val channel = manager?.initialize(context, context.mainLooper, null)

    /**
     * These four actions are exactly the ones ConnectionReceiver handles. An action dropped from
     * this filter leaves its channel without updates.
     */
    val intentFilter = IntentFilter().apply {
        addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
    }

    /**
     * Wi-Fi 点对点 广播
     *
     * 通过它可以获取 Wi-Fi 点对点相关状态, 包括自身设备信息、连接信息、对等点列表信息等.
     *
     * 通过 [Channel] 发送状态信息,
     * 接收方能够接收到最近一条最新的信息.
     */
    val receiver = ConnectionReceiver()

    /**
     * Wi-Fi 点对点 广播接收器. 接收来自 [WifiP2pManager] 的多个状态信息.
     */
    inner class ConnectionReceiver : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) return
            // A broadcast without an action is ignored, like a null intent.
            when (intent.action ?: return) {
                // 连接状态变化.
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    // Without the info extra nothing is sent, so connectionInfo keeps its last
                    // value.
                    val info = intent.getParcelableExtra<WifiP2pInfo>(
                        WifiP2pManager.EXTRA_WIFI_P2P_INFO,
                    ) ?: return
                    // While open, a conflated channel takes each new value at once and replaces
                    // any unread one.
                    connectionInfo.trySend(info)
                }
                // 自身设备状态变化.
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    val thisDevice = intent
                        .getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                        ?: return
                    // This is qualified with the outer class because the local val shadows the
                    // thisDevice channel.
                    this@WifiConnector.thisDevice.trySend(thisDevice)
                }
                // 对等点列表发生变化.
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> manager?.requestPeers(
                    channel,
                    PeerListCallback(this@WifiConnector)
                )
                // Wi-Fi 状态变化.
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> wifiEnabled.trySend(
                    intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) ==
                        WifiP2pManager.WIFI_P2P_STATE_ENABLED
                )
            }
        }
    }

    /**
     * [WifiP2pManager.requestPeers] 操作的回调, 额外持有 [WifiConnector] 对象.
     *
     * @param self 连接器的引用
     */
    class PeerListCallback(private val self: WifiConnector) : WifiP2pManager.PeerListListener {

        /**
         * The framework calls this after the requestPeers issued by ConnectionReceiver on a
         * peers-changed broadcast. The device list goes to the conflated peers channel read by
         * discoveredPeers.
         */
        override fun onPeersAvailable(peers: WifiP2pDeviceList) {
            self.peers.trySend(peers.deviceList)
        }
    }

    /**
     * [WifiP2pManager.requestGroupInfo]
     * 操作的回调.
     */
    class GroupInfoCallback(
        /** 挂起协程 */
        private val continuation: CancellableContinuation<WifiP2pGroup?>,
    ) : WifiP2pManager.GroupInfoListener {

        override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
            // Each GroupInfoCallback wraps one continuation and resumes it with the group, or with
            // null when there is none.
            continuation.resume(group)
        }
    }

    /**
     * group is read first, while it still holds the value from updateGroupInfo. If that was never
     * called or found no group, the persistent-record step is skipped. The pending connect and the
     * group are torn down after that, and the parent close runs last.
     */
    override fun close() {
        group?.let { group ->
            try {
                // The network id is read from getNetworkId by reflection. It is passed to
                // deletePersistentGroup with a null listener, so the outcome is not awaited.
                val networkId = WifiP2pGroup::class.java
                    .getMethod("getNetworkId").invoke(group) as Int
                // 删除持久化组信息.
                // 该接口为隐藏 API, 通过反射调用.
                WifiP2pManager::class.java.getMethod(
                    "deletePersistentGroup",
                    WifiP2pManager.Channel::class.java,
                    Int::class.java,
                    WifiP2pManager.ActionListener::class.java,
                ).invoke(manager, channel, networkId, null)
            } catch (e: Exception) {
            }
        }
        // Both calls pass a null listener, so close returns without waiting for their results.
        manager?.cancelConnect(channel, null)
        manager?.removeGroup(channel, null)
        super.close()
    }

    /**
     * Holds only the newest state. It is true only when the state extra equals
     * WIFI_P2P_STATE_ENABLED; a missing extra defaults to -1 and so reads as false.
     */
    override val wifiEnabled: Channel<Boolean> = Channel<Boolean>(Channel.CONFLATED)

    /** 由 [updateGroupInfo] 更新, 没有组时为 null */
    var group: WifiP2pGroup? = null

    override val thisDevice = Channel<WifiP2pDevice>(Channel.CONFLATED)

    override val peers = Channel<Collection<WifiP2pDevice>>(Channel.CONFLATED)

    override var ready: Boolean = false

    override val connectionInfo = Channel<WifiP2pInfo>(Channel.CONFLATED)

    /**
     * [WifiP2pManager.discoverPeers],
     * [WifiP2pManager.stopPeerDiscovery],
     * [WifiP2pManager.connect] 用户操作的回调, 额外持有 [WifiConnector] 对象.
     */
    class ConnectCallback(
        /** 挂起协程 */
        private val continuation: CancellableContinuation<Unit>,
        private val self: WifiConnector,
    ) : WifiP2pManager.ActionListener {

        override fun onSuccess() {
            continuation.resume(Unit)
        }

        // ERROR and any reason code not listed here both give the message "unknown error".
        override fun onFailure(reason: Int) {
            continuation.resumeWithException(
                IOException(
                    when (reason) {
                        WifiP2pManager.BUSY -> "service is busy, try restart Wi-Fi"
                        WifiP2pManager.ERROR -> "unknown error"
                        WifiP2pManager.P2P_UNSUPPORTED -> "unsupported action"
                        else -> "unknown error"
                    },
                ),
            )
        }
    }

    /**
     * Runs block with a ConnectCallback bound to a fresh continuation, then suspends. It returns
     * when that listener reports success and throws the IOException from onFailure otherwise.
     * block has to hand the listener to a call that will report back, or the caller stays
     * suspended until cancelled.
     */
    suspend fun awaitAction(block: (WifiP2pManager.ActionListener) -> Unit) {
        suspendCancellableCoroutine<Unit> { continuation ->
            block(ConnectCallback(continuation, this))
        }
    }

    /**
     * 连接到指定地址的对等设备.
     */
    @SuppressLint("MissingPermission")
    suspend fun wifiConnect(deviceAddress: String) = coroutineScope {
        val config = WifiP2pConfig().apply {
            this.deviceAddress = deviceAddress
            // 0 表示最不倾向于成为组所有者.
            groupOwnerIntent = 0
        }

        // With no manager, the listener is failed with P2P_UNSUPPORTED, so the caller gets
        // IOException "unsupported action" at once.
        awaitAction { manager?.connect(channel, config, it) ?: it.onFailure(WifiP2pManager.P2P_UNSUPPORTED) }
    }

    /** Asks for this device's info (API 29+); [DeviceInfoCallback] passes it to [thisDevice]. */
    @SuppressLint("MissingPermission", "NewApi")
    fun requestDeviceInfo() {
        manager?.requestDeviceInfo(channel!!, DeviceInfoCallback(this))
    }

    /**
     * Stores the framework's current group for close to read. It must run before close for the
     * persistent record to be deleted.
     */
    suspend fun updateGroupInfo() {
        // Resumes with null when the framework reports no group, or when there is no P2P manager.
        group = suspendCancellableCoroutine { continuation ->
            manager?.requestGroupInfo(
                channel,
                GroupInfoCallback(continuation),
            ) ?: continuation.resumeWith(Result.success(null))
        }
    }

    /**
     * 发现对等设备.
     *
     * 通过 **Wi-Fi 点对点** 操作启动对等点发现,
     * 并使用 [peers] 来接收由 [receiver] 发送的对等设备信息集合.
     */
    @SuppressLint("MissingPermission")
    fun discoveredPeers(): Flow<Collection<WifiP2pDevice>> = flow {
        coroutineScope {
            // Discovery has to start successfully before anything is collected. If it fails, the
            // flow throws IOException before emitting anything and before the try block, so no
            // stop request is sent.
            awaitAction { manager?.discoverPeers(channel, it) ?: it.onFailure(WifiP2pManager.P2P_UNSUPPORTED) }
            try {
                while (isActive) {
                    // 一种特殊的 Channel, 仅保存最新值.
                    val peers = this@WifiConnector.peers.receive()
                    emit(peers)
                }
            } finally {
                // 无论如何结束, 都在不可取消的上下文中停止对等点发现.
                withContext(NonCancellable) {
                    // NonCancellable lets the stop request suspend until it completes, even when
                    // collection ended through cancellation, such as a downstream take(1).
                    awaitAction { manager?.stopPeerDiscovery(channel, it) }
                    Log.d(tag, "discoverPeersStop")
                }
            }
        }
    }

}
