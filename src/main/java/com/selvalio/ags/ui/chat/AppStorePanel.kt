/*
 * Renders a chat-header button that opens a bottom dialog listing the host's apps in a
 * three-column grid, and opens a chosen app or the package-management page full screen in a
 * WebView dialog. AppStoreButton owns all the state: whether the list is visible, the id of the
 * open app, whether the management page is open, the load phase and the loaded items.
 * loadAppStoreItems fetches the real or mock list; reload turns its result into a phase and passes
 * the items to AppStoreModel.syncAllowlist. Before an app or the management page is shown,
 * AppStoreAllow.appIDs or AppStoreAllow.homeShellAllowed is set, and AppStoreWebSheet sets them
 * again when it enters and clears homeShellAllowed when it leaves.
 */
package com.selvalio.ags.ui.chat

import android.app.Activity
import android.webkit.WebView
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.ui.xvid.HostXplayerWebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Nút chợ ứng dụng ở đầu chat: mở bảng danh sách app.
 *
 * App được mở toàn màn trong WebView của host; "Quản lý gói" mở `/#quan-ly-goi`.
 */
@Composable
fun AppStoreButton(
  session: AGSSession,
  target: ConvTarget,
  mockMode: Boolean,
  modifier: Modifier = Modifier,
  inBlock: Boolean = false,
) {
  val ctx = LocalContext.current
  val show = remember { mutableStateOf(false) }
  // A non-null id means the full-screen sheet for that app is composed; setting it back to null
  // removes the sheet.
  val openApp = remember { mutableStateOf<String?>(null) }
  val openManage = remember { mutableStateOf(false) }
  // Starts as Idle, which the list dialog draws as the same spinner as Loading until the first
  // reload runs.
  val phase = remember { mutableStateOf<AppStoreModel.Phase>(AppStoreModel.Phase.Idle) }
  val items = remember { mutableStateOf<List<AppStoreItem>>(emptyList()) }
  val scope = rememberCoroutineScope()
  // Holds the running load so that a new reload can cancel it before starting another.
  val loadJob = remember { mutableStateOf<Job?>(null) }
  val targetKey = target.cacheKey

  // Sets Loading and cancels the previous job first, so that an older response arriving late
  // cannot overwrite the phase or items of a newer request. The same function serves the first
  // load, target changes and the Retry button.
  fun reload() {
    phase.value = AppStoreModel.Phase.Loading
    loadJob.value?.cancel()
    loadJob.value = scope.launch {
      // The fetch runs on the IO dispatcher, and the result comes back on the composition scope
      // before any state is written. The pair holds either a list or an error message, never both.
      val (list, err) = withContext(Dispatchers.IO) {
        loadAppStoreItems(ctx, mockMode, session, target)
      }
      // On failure the items are emptied and the empty list is synced too, so no entries from an
      // earlier target stay in the grid or in the allowlist.
      if (err != null) {
        items.value = emptyList()
        AppStoreModel.syncAllowlist(items.value)
        phase.value = AppStoreModel.Phase.Error(err)
      } else {
        // A null list counts as empty. For example, a response that parses to zero items yields
        // Phase.Empty, and three items yield Phase.Ready.
        items.value = list ?: emptyList()
        AppStoreModel.syncAllowlist(items.value)
        phase.value = if (items.value.isEmpty()) AppStoreModel.Phase.Empty else AppStoreModel.Phase.Ready
      }
    }
  }

  // The effect is keyed on the target's cacheKey and mockMode, so switching conversation or mock
  // mode restarts it and reloads the list.
  LaunchedEffect(targetKey, mockMode) { reload() }

  // Bản debug: intent extra có thể tự mở bảng, trang quản lý gói hoặc một app.
  LaunchedEffect(Unit) {
    // Release builds skip this whole block, so the intent extras below have no effect there.
    if (!BuildConfig.DEBUG) return@LaunchedEffect
    val act = ctx as? Activity ?: return@LaunchedEffect
    val i = act.intent
    val wantPanel =
      i.getBooleanExtra("ags.debug.seedAppStorePanel", false) ||
        i.getStringExtra("ags.debug.d12Shot")?.equals("appstore", ignoreCase = true) == true
    // Only one branch runs, in this order: the list panel, then the management page, then a single
    // app. Each waits 900 ms before changing state.
    if (wantPanel) {
      delay(900)
      show.value = true
    } else if (i.getBooleanExtra("ags.debug.seedAppStoreManage", false)) {
      delay(900)
      AppStoreAllow.homeShellAllowed = true
      openManage.value = true
    } else if (i.getBooleanExtra("ags.debug.seedAppStoreApp", false)) {
      delay(900)
      // The app id extra is used only when validAppID accepts it; otherwise the fixed default id
      // is used. The id is added to the allowlist before openApp is set.
      val id = i.getStringExtra("ags.debug.seedAppStoreAppId")
        ?.takeIf { AppStoreAllow.validAppID(it) }
        ?: "xom"
      AppStoreAllow.appIDs = AppStoreAllow.appIDs + id
      openApp.value = id
    }
  }

  // inBlock chooses a compact 42×34 clickable Box instead of a 44 dp IconButton. Both carry the
  // same test tag and content description, so tests find either form.
  if (inBlock) {
    Box(
      modifier = modifier
        .width(42.dp)
        .height(34.dp)
        .testTag("nút chợ ứng dụng ở đầu chat / app store")
        .clickable { show.value = true }
        .semantics { contentDescription = "Chợ ứng dụng" },
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = Icons.Default.GridView,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color.White.copy(alpha = 0.92f),
      )
    }
  } else {
    IconButton(
      onClick = { show.value = true },
      modifier = modifier
        .size(44.dp)
        .testTag("nút chợ ứng dụng ở đầu chat / app store")
        .semantics { contentDescription = "Chợ ứng dụng" },
    ) {
      Icon(
        imageVector = Icons.Default.GridView,
        contentDescription = null,
        tint = Color.White.copy(alpha = 0.92f),
      )
    }
  }

  if (show.value) {
    Dialog(
      onDismissRequest = { show.value = false },
      properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
      // Fixed at 520 dp high and rounded only at the top, which gives the panel a bottom-sheet
      // look inside a full-width dialog.
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .height(520.dp)
          .testTag("bảng chợ ứng dụng / app store")
          .background(Color(0xFF14171C), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
          .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
      ) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          TextButton(onClick = { show.value = false }) { Text("Đóng", color = Color.White) }
          Spacer(Modifier.weight(1f))
          Text("Chợ ứng dụng", color = Color.White, fontWeight = FontWeight.SemiBold)
          Spacer(Modifier.weight(1f))
          // homeShellAllowed is set before the list closes and the management sheet opens. The
          // sheet's onClose and its dispose effect clear it again.
          TextButton(
            onClick = {
              AppStoreAllow.homeShellAllowed = true
              show.value = false
              openManage.value = true
            },
          ) { Text("Quản lý gói", color = Color.White) }
        }
        when (val ph = phase.value) {
          AppStoreModel.Phase.Loading, AppStoreModel.Phase.Idle -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
              Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = Color.White)
                Spacer(Modifier.height(8.dp))
                Text("Đang tải…", color = Color.White.copy(alpha = 0.7f))
              }
            }
          }
          is AppStoreModel.Phase.Error -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
              Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(24.dp)) {
                Text(ph.msg, color = Color.White.copy(alpha = 0.7f), textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                // Retry calls the same reload, which cancels any load still running.
                Button(onClick = { reload() }) { Text("Thử lại") }
              }
            }
          }
          AppStoreModel.Phase.Empty -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
              Text(
                "Chưa có app mở được trên điện thoại.",
                color = Color.White.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(24.dp),
              )
            }
          }
          AppStoreModel.Phase.Ready -> {
            LazyVerticalGrid(
              columns = GridCells.Fixed(3),
              modifier = Modifier.fillMaxSize(),
              contentPadding = PaddingValues(16.dp),
              verticalArrangement = Arrangement.spacedBy(14.dp),
              horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
              // Items are keyed by id, so ids must be unique within the list: the lazy grid
              // rejects duplicate keys.
              items(items.value, key = { it.id }) { item ->
                AppStoreCell(item, target, session) {
                // App native (Gominal) là màn chat, không mở qua WebView.
                if (AppStoreModel.nativeApps.contains(item.id)) {
                  show.value = false
                  AppToast.show("Gominal là màn chat của AGS")
                  return@AppStoreCell
                }
                // The id goes into AppStoreAllow.appIDs before openApp changes, so it is already
                // in the set when the sheet composes.
                AppStoreAllow.appIDs = AppStoreAllow.appIDs + item.id
                show.value = false
                openApp.value = item.id
                }
              }
            }
          }
        }
      }
    }
  }

  // App mở toàn màn theo route /app/<id>.
  openApp.value?.let { id ->
    AppStoreWebSheet(
      title = id,
      rawURL = "/app/$id",
      target = target,
      session = session,
      homeShell = false,
      appID = id,
      mockMode = mockMode,
      onClose = {
        openApp.value = null
      },
    )
  }

  // Closing clears both the open flag and homeShellAllowed. The sheet's own dispose effect also
  // clears the flag when it leaves composition.
  if (openManage.value) {
    AppStoreWebSheet(
      title = "Quản lý gói",
      rawURL = "/#quan-ly-goi",
      target = target,
      session = session,
      homeShell = true,
      appID = null,
      mockMode = mockMode,
      onClose = {
        openManage.value = false
        AppStoreAllow.homeShellAllowed = false
      },
    )
  }
}

/**
 * Draws one grid tile: an icon tried from three sources in turn, and a label of up to two lines.
 * The whole tile is the click target.
 */
@Composable
private fun AppStoreCell(
  item: AppStoreItem,
  target: ConvTarget,
  session: AGSSession,
  onClick: () -> Unit,
) {
  val ctx = LocalContext.current
  val iconUrl = "https://cdn.example/pub/module-thumbnail/${item.id}.png"
  // Remembered per item id, icon path and target key. A path starting with "/" is used from the
  // host root without its slash, so "/static/i.png" becomes "static/i.png". Any other path is
  // placed under the plugin, so id "abc" with "icon.png" becomes "plugins/abc/icon.png". An
  // exception from HostClient gives null, and the host stage is then skipped.
  val hostIconUrl = remember(item.id, item.iconPath, target.cacheKey) {
    val friendlyURL = item.iconPath.startsWith("/")
    val iconPath =
      if (friendlyURL) item.iconPath.removePrefix("/") else "plugins/${item.id}/${item.iconPath}"
    runCatching {
      HostClient(ctx, session, target).restUrlPublic(iconPath)
    }.getOrNull()
  }
  Column(
    modifier = Modifier
      .clip(RoundedCornerShape(14.dp))
      .background(Color.White.copy(alpha = 0.06f))
      .clickable(onClick = onClick)
      .padding(10.dp)
      .semantics { contentDescription = item.label },
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The failure flags reset only when item.id changes. Once a source fails, it is not tried
    // again for that tile on recomposition.
    var renderFailed by remember(item.id) { mutableStateOf(false) }
    var hostFailed by remember(item.id) { mutableStateOf(false) }
    Box(
      modifier = Modifier
        .size(56.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(Color.White.copy(alpha = 0.08f)),
      contentAlignment = Alignment.Center,
    ) {
      // Ảnh thumbnail trước, lỗi thì thử icon từ host, cuối cùng là icon mặc định.
      if (!renderFailed) {
        AsyncImage(
          model = iconUrl,
          contentDescription = null,
          modifier = Modifier.fillMaxSize(),
          contentScale = ContentScale.Crop,
          onError = { renderFailed = true },
        )
      } else if (hostIconUrl != null && !hostFailed) {
        AsyncImage(
          model = hostIconUrl,
          contentDescription = null,
          modifier = Modifier.fillMaxSize(),
          contentScale = ContentScale.Crop,
          onError = { hostFailed = true },
        )
      } else {
        Icon(
          Icons.Default.Apps,
          contentDescription = null,
          tint = Color.White.copy(alpha = 0.55f),
          modifier = Modifier.size(26.dp),
        )
      }
    }
    Spacer(Modifier.height(8.dp))
    Text(
      item.label,
      color = Color.White.copy(alpha = 0.9f),
      fontSize = 12.sp,
      fontWeight = FontWeight.Medium,
      textAlign = TextAlign.Center,
      maxLines = 2,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.fillMaxWidth(),
    )
  }
}

/**
 * Shows a full-screen dialog with a close bar and a title. The body is either a static placeholder
 * page in lab mode or HostXplayerWebView loading rawURL for the given target and session.
 */
@Composable
fun AppStoreWebSheet(
  title: String,
  rawURL: String,
  target: ConvTarget,
  session: AGSSession,
  homeShell: Boolean = false,
  appID: String? = null,
  mockMode: Boolean = false,
  onClose: () -> Unit,
) {
  val ctx = LocalContext.current
  // Keyed on homeShell and appID. On entry it adds a valid appID to the allowlist and, for the
  // management page, sets homeShellAllowed; on leave it clears homeShellAllowed only if this sheet
  // set it.
  DisposableEffect(homeShell, appID) {
    if (appID != null && AppStoreAllow.validAppID(appID)) {
      AppStoreAllow.appIDs = AppStoreAllow.appIDs + appID
    }
    if (homeShell) AppStoreAllow.homeShellAllowed = true
    onDispose {
      if (homeShell) AppStoreAllow.homeShellAllowed = false
    }
  }
  // Lab mode is possible only in debug builds, and only with mockMode or one of the two seed
  // extras. It replaces the host page with local HTML, so nothing is loaded from the host.
  val lab = BuildConfig.DEBUG && (
    mockMode ||
      (ctx as? Activity)?.intent?.getBooleanExtra("ags.debug.seedAppStoreApp", false) == true ||
      (ctx as? Activity)?.intent?.getBooleanExtra("ags.debug.seedAppStoreManage", false) == true
    )
  // decorFitsSystemWindows = false lets the dialog draw behind the system bars. The top bar's
  // statusBarsPadding keeps its buttons below the status bar.
  Dialog(
    onDismissRequest = onClose,
    properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
  ) {
    Column(Modifier.fillMaxSize().background(Color(0xFF0F1217))) {
      Row(
        Modifier
          .fillMaxWidth()
          .statusBarsPadding()
          .height(52.dp)
          .background(Color(0xFF1A1D24))
          .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        IconButton(
          onClick = onClose,
          modifier = Modifier
            .size(44.dp)
            .semantics { contentDescription = "Đóng" },
        ) {
          Icon(
            Icons.Default.Close,
            contentDescription = null,
            tint = Color.White,
          )
        }
        Text(
          title,
          color = Color.White,
          fontWeight = FontWeight.Medium,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
      Box(
        Modifier
          .weight(1f)
          .fillMaxWidth()
          .background(Color(0xFF111318)),
        contentAlignment = Alignment.TopStart,
      ) {
        if (lab) {
          // The page text depends on homeShell. For an app, the title (the app id) is inserted
          // into the HTML.
          val html = if (homeShell) {
            "<!doctype html><meta charset=utf-8><body style='margin:0;background:#111;color:#eee;font:18px system-ui;padding:24px'><h2>Quản lý gói</h2><p>#quan-ly-goi (lab)</p></body>"
          } else {
            "<!doctype html><meta charset=utf-8><body style='margin:0;background:#111;color:#eee;font:18px system-ui;padding:24px'><h2>App /$title</h2><p>toàn màn (lab)</p></body>"
          }
          AndroidView(
            factory = { c ->
              WebView(c).apply {
                // JavaScript stays off, and the HTML is loaded with a null base URL, so the
                // placeholder resolves no links against any host.
                settings.javaScriptEnabled = false
                setBackgroundColor(android.graphics.Color.parseColor("#111318"))
                loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
              }
            },
            modifier = Modifier.fillMaxSize(),
          )
        } else {
          HostXplayerWebView(rawURL, target, session, true)
        }
      }
    }
  }
}

/** Danh sách app của host (`api/plugins`); mock đọc mẫu. Trả (danh sách, null) hoặc (null, câu lỗi). */
private fun loadAppStoreItems(ctx: Context, mockMode: Boolean, session: AGSSession, target: ConvTarget): Pair<List<AppStoreItem>?, String?> =
  if (mockMode) AppStoreModel.parse(AppStoreModel.MOCK_JSON_D12) to null
  else runCatching { AppStoreModel.parse(HostClient(ctx, session, target).rawGet("api/plugins")) to null }
    .getOrElse { null to (it.message ?: "Không tải được danh sách app") }
