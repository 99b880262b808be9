package com.gardadex.baca_komik_indo

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

/**
 * Adapter RecyclerView utama.
 *
 * ## Prinsip desain:
 * 1. **Tanpa notifyItemChanged** — setImageDrawable dipanggil pada ImageView
 *    yang SAMA (viewHolder yang aktif).
 *
 * 2. **Tinggi sequential** — setiap gambar memakai dimensi original dari API (w/h)
 *    yang di-scale ke lebar layar. Ini sudah merupakan "final size" — loading
 *    hanya mengisi pixel-nya tanpa mengubah ukuran view.
 *
 * 3. **Zoom hi-res** — saat zoom, item yang terlihat di-decode ulang dengan
 *    lebar screenWidth × scale (dibatasi lebar sumber).
 *
 * 4. **Memory kontrol** — maksimal 20 target preload, ukuran view cache
 *    menyesuaikan memory pressure dari ImageLoaderProvider.
 */
class ImageAdapter(
    private val context: Context,
    private val callback: ImageAdapterCallback,
    /** Palet tema reader native. Dipakai untuk mewarnai background item,
     *  spinner, tombol retry, dll. */
    private val theme: NativeThemeColors = NativeThemeColors.default()
) : RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {

    companion object {
        private const val TAG = "ImageAdapter"

        /**
         * Batas dimensi asli dari API. Gambar melebihi ini ditolak sebelum
         * request Glide dibuat — mencegah decode ratusan/ribuan MB sekaligus.
         */
        const val MAX_SOURCE_HEIGHT_PX = 4000
        /**
         * Both limits are checked in updateImages; width times height is multiplied as Long so
         * large dimensions cannot overflow Int. For example, 5000x5000 is 25,000,000 pixels, which
         * is over the limit, while 6000x4000 is exactly 24,000,000 and passes.
         */
        const val MAX_SOURCE_PIXELS = 24_000_000L

        // ── Adaptive cache + rolling preload constants ────────
        //
        // Preload asimetris:
        //   - Forward 2 layar (hingga 5 layar bila item rata-rata lebih
        //     pendek dari layar), minimal 3000px.
        //   - Backward 0.5 layar, minimal 800px.
        //   - Maksimal 20 target preload sekaligus.
        // View cache RecyclerView dibatasi 14 (10 saat memory pressure).
        private const val FORWARD_SCREENS = 2.0
        private const val FORWARD_SCREENS_CAP = 5.0
        private const val FORWARD_FLOOR_PX = 3000
        private const val BACKWARD_SCREENS = 0.5
        private const val BACKWARD_FLOOR_PX = 800
        private const val MAX_PRELOAD_TARGETS = 20

        private const val VIEW_CACHE_CAP_NORMAL = 14
        private const val VIEW_CACHE_CAP_LOW_RAM = 10
    }

    private val items = mutableListOf<ImageItem>()
    private val glide = Glide.with(context)

    /**
     * Tracking target aktif per position supaya bisa di-cancel saat bind
     * ulang atau recycle.
     */
    private val activeTargets = mutableMapOf<Int, Target<Drawable>>()

    /**
     * Target preload lookahead — disimpan TERPISAH agar:
     *   - Tercatat: bisa di-`glide.clear(target)` saat keluar dari radius
     *     atau saat jumlahnya melebihi batas.
     *   - Tidak menabrak `activeTargets` (yang dipakai untuk item di viewport).
     */
    private val preloadTargetsByPosition = LinkedHashMap<Int, Target<Drawable>>()

    /** Set posisi yang sudah pernah di-enqueue preload — hindari duplicate enqueue. */
    private val preloadedPositions = mutableSetOf<Int>()

    /** Target hi-res untuk zoom (tracked terpisah dari active target) */
    private val hiResTargets = mutableMapOf<Int, Target<Drawable>>()

    /** Placeholder height fallback saat dimensi belum diketahui (portrait default) */
    private val placeholderHeightPx: Int = dpToPx(300f)
    /**
     * Used only for FAILED_TOTAL or OVERSIZED rows whose resolvedHeight is 0.
     */
    private val failedHeightPx: Int = dpToPx(120f)

    /**
     * Tracking posisi yang sudah upgrade ke hi-res (replace drawable di view).
     * Dikosongkan saat cancelHiResRequests() atau saat scale berubah signifikan,
     * dan posisi dilepas saat di-bind ulang.
     */
    private val hiResUpgradedPositions = mutableSetOf<Int>()

    /** Lebar layar (px) — dasar skala tinggi item dan ukuran decode. */
    internal var screenWidthPx: Int = context.resources.displayMetrics.widthPixels

    /**
     * Mode tampilan: `false` = vertical-list (item height = resolvedHeight).
     * `true` = paged-horizontal (item full-bleed, ImageView.FIT_CENTER,
     * container matchParent). Diubah lewat [setHorizontalMode].
     */
    internal var isHorizontalMode: Boolean = false
        private set

    /**
     * Setter orientation. Semua item di-bind ulang supaya layout param
     * dan scaleType ikut berganti.
     */
    fun setHorizontalMode(horizontal: Boolean) {
        if (horizontal == isHorizontalMode) return
        // Posting delays the full rebind. RecyclerView throws if notified while it is computing
        // layout or scrolling, and this can be called from those paths.
        isHorizontalMode = horizontal
        // Re-bind semua visible view supaya layout param ikut flip.
        attachedRecyclerView?.post { notifyDataSetChanged() } ?: notifyDataSetChanged()
    }

    /**
     * Tinggi layar referensi untuk heuristik adaptive view-cache dan radius
     * preload. Diperbarui lewat updateScreenDimensions().
     */
    private var screenHeightPx: Int = context.resources.displayMetrics.heightPixels

    /** Rolling average ratio (height/screenH) dari cached items. Refresh di updateImages. */
    private var avgItemRatio: Float = 1.0f

    /** Cache size terakhir yang di-set supaya tidak di-set ulang tanpa perubahan. */
    private var lastAppliedViewCacheSize: Int = -1

    /** Reference ke RecyclerView saat attached. Untuk post/invalidate logic. */
    private var attachedRecyclerView: RecyclerView? = null

    /** Scale terakhir saat hi-res diminta, untuk throttle hi-res request. */
    private var lastHiResScale: Float = 0f

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Once detached, the hi-res and zoom calls return early and updateImages only notifies.
        attachedRecyclerView = null
    }

    // ─── Public API ───────────────────────────────────────────────────

    fun updateImages(images: List<ImageData>, initialCenter: Int = 2) {
        Log.d(TAG, "updateImages — received ${images.size} images, " +
            "screenWidthPx=$screenWidthPx")
        // Targets are keyed by position, so they must be cancelled before the list is replaced.
        // Otherwise a late result from the old chapter could land on the new item at the same
        // index.
        cancelAllRequests()
        items.clear()
        images.forEach { data ->
            if (data.w <= 0 || data.h <= 0) {
                Log.w(TAG, "Missing dimensions for image: ${data.url}")
                // resolvedHeight is the 300dp placeholder here, so bind() gives this row 300dp
                // rather than failedHeightPx. The failed height only applies once resolvedHeight
                // is 0.
                items.add(ImageItem(data.url, ImageItemState.FAILED_TOTAL, resolvedHeight = placeholderHeightPx,
                    sourceW = 0, sourceH = 0))
            } else if (data.h > MAX_SOURCE_HEIGHT_PX ||
                data.w.toLong() * data.h > MAX_SOURCE_PIXELS
            ) {
                // Defensive: tolak gambar oversized SEBELUM scheduled ke Glide.
                // Ini early-exit di layer adapter — bahkan kalau ada attacker
                // injection dimensi, gambar tidak pernah mencapai decoder.
                Log.w(TAG, "OVERSIZED rejected early (API dims): ${data.w}x${data.h} url=${data.url}")
                // Oversized sources are stored as OVERSIZED. They show the oversized panel, are
                // never loaded, and are skipped by preload and by the average ratio.
                items.add(ImageItem(
                    url = data.url,
                    state = ImageItemState.OVERSIZED,
                    resolvedHeight = placeholderHeightPx,
                    sourceW = data.w, sourceH = data.h
                ))
            } else {
                // Scale proporsional: (h / w) * screenWidthPx
                val h = ((data.h.toFloat() / data.w.toFloat()) * screenWidthPx)
                    .toInt()
                    .coerceAtLeast(1)
                // Example: a 800x2400 source on a 1080px screen gives (2400/800) × 1080 = 3240px.
                // coerceAtLeast(1) keeps very wide, short sources from collapsing to a 0px row.
                items.add(ImageItem(
                    url = data.url,
                    resolvedHeight = h,
                    sourceW = data.w, sourceH = data.h
                ))
            }
        }
        // This runs before the post so that preloadAround and the view cache size inside the post
        // see the new chapter's ratio.
        recomputeAvgItemRatio()
        Log.d(TAG, "updateImages — avgItemRatio=$avgItemRatio (screenH=$screenHeightPx)")
        // The list is already replaced, so it is notified at once: a layout or scroll pass before
        // a posted notify would bind positions the new list no longer has.
        notifyDataSetChanged()
        // Kalau RV sudah attached, view cache + preload dijalankan lewat post{}; while detached,
        // neither happens here.
        attachedRecyclerView?.let { rv ->
            rv.post {
                Log.d(TAG, "updateImages [posted] — view cache + preload, rv size: ${rv.width}x${rv.height}")
                applyAdaptiveViewCacheSize()
                preloadAround(initialCenter)
            }
        }
    }

    /**
     * Hitung rolling average ratio dari item yang sudah punya `resolvedHeight > 0`.
     * Item FAILED_TOTAL/OVERSIZED dan item tanpa tinggi diabaikan supaya ratio
     * tidak terdistorsi.
     */
    private fun recomputeAvgItemRatio() {
        if (items.isEmpty() || screenHeightPx <= 0) {
            avgItemRatio = 1.0f
            return
        }
        var sumH = 0L
        var n = 0
        for (item in items) {
            if (item.state == ImageItemState.FAILED_TOTAL || item.state == ImageItemState.OVERSIZED) continue
            if (item.resolvedHeight > 0) {
                sumH += item.resolvedHeight
                n++
            }
        }
        avgItemRatio = if (n == 0) {
            1.0f  // belum ada sample → asumsikan manga standard
        } else {
            ((sumH.toFloat() / n) / screenHeightPx).coerceIn(0.1f, 10.0f)
        }
    }

    /**
     * Hitung cache size adaptif dari `avgItemRatio` + memory tier, lalu apply
     * ke RecyclerView kalau nilainya berubah. Dipanggil dari updateImages —
     * guard `lastAppliedViewCacheSize` supaya `setItemViewCacheSize`
     * tidak dipanggil ulang kalau hasilnya sama.
     */
    private fun applyAdaptiveViewCacheSize() {
        val rv = attachedRecyclerView ?: return
        val lowRam = ImageLoaderProvider.isUnderMemoryPressure(context)
        // Base cache 7 (5 saat memory pressure):
        //   ratio ≥ 1.0  → item setinggi layar atau lebih → base
        //   ratio < 1.0  → item pendek → base / ratio, dibatasi ceiling
        val baseCap = if (lowRam) 5 else 7
        val ceiling = if (lowRam) VIEW_CACHE_CAP_LOW_RAM else VIEW_CACHE_CAP_NORMAL
        val adaptive = if (avgItemRatio >= 1.0f) {
            baseCap
        } else {
            // Item pendek → lebih banyak item per layar → cache diperbesar,
            // maksimal sampai ceiling.
            (baseCap / avgItemRatio).toInt().coerceIn(baseCap, ceiling)
        }
        // This compares against the last value this adapter applied, not the RecyclerView's
        // current setting.
        if (lastAppliedViewCacheSize != adaptive) {
            rv.setItemViewCacheSize(adaptive)
            lastAppliedViewCacheSize = adaptive
            Log.d(TAG, "applyAdaptiveViewCacheSize — cache=$adaptive, " +
                       "avgRatio=$avgItemRatio, lowRam=$lowRam")
        }
    }

    /**
     * Reload semua gambar dari awal.
     */
    fun reloadAll() {
        cancelAllRequests()
        items.forEach {
            // Oversized sources stay rejected: they are never loaded.
            if (it.state == ImageItemState.OVERSIZED) return@forEach
            it.state = ImageItemState.LOADING
            it.retryCount = 0
            // Heights go back to 0, so rows use the 300dp placeholder until onResourceReady
            // recomputes them from the drawable's intrinsic size. Every other item, including
            // FAILED_TOTAL ones with no source dimensions, is set back to LOADING.
            it.resolvedHeight = 0  // reset supaya pakai placeholder lagi
        }
        attachedRecyclerView.let { rv ->
            if (rv != null) rv.post { notifyDataSetChanged() } else notifyDataSetChanged()
        }
    }

    /**
     * Kosongkan semua resolvedHeight tanpa reload gambar.
     */
    fun resetResolvedHeights() {
        // Nothing is notified here, so row heights change only on the next bind.
        // getAllHeightsKnown() returns false until each item loads again.
        items.forEach { it.resolvedHeight = 0 }
    }

    /**
     * Update lebar/tinggi layar (mis. saat rotasi).
     *
     *   - Width NAIK: memory cache Glide di-clear karena bitmap lama
     *     lebih kecil dari ukuran render baru.
     *   - Width TURUN: cache di-keep — bitmap lebih besar masih cukup untuk
     *     render di ukuran lebih kecil dengan downsample.
     */
    fun updateScreenDimensions(newWidth: Int, newHeight: Int) {
        // Height is stored even when width is unchanged. The resolvedHeight of existing items is
        // not recomputed here in either case.
        screenHeightPx = newHeight
        if (newWidth == screenWidthPx) return
        val widthGrew = newWidth > screenWidthPx
        screenWidthPx = newWidth
        if (widthGrew) {
            // Width naik → bitmap cache lama terlalu kecil untuk
            // re-render di layar lebih besar.
            Glide.get(context).clearMemory()
            Log.d(TAG, "updateScreenDimensions — cleared Glide memory cache (width: $newWidth)")
        } else {
            Log.d(TAG, "updateScreenDimensions — keep cache (width shrunk to $newWidth)")
        }
    }

    /**
     * Cancel semua Glide request yang sedang berjalan (active + preload + hi-res)
     * dan kosongkan target lokal + tracking state.
     */
    fun cancelAllRequests() {
        activeTargets.values.forEach { glide.clear(it) }
        activeTargets.clear()
        // Juga clear preload supaya tidak ada Glide request
        // out-of-radius yang masih active setelah data diganti.
        preloadTargetsByPosition.values.forEach { glide.clear(it) }
        preloadTargetsByPosition.clear()
        preloadedPositions.clear()
        cancelHiResRequests()
    }

    /**
     * Load hi-res bitmap untuk item yang terlihat, dengan ukuran proporsional
     * terhadap zoom level. Ukuran di-scale UP dari screenWidth untuk memaksa
     * Glide decode resolusi lebih tinggi (bukan sekadar downscale).
     *
     * Hanya upgrade item yang sudah sukses dimuat.
     * Hasil di-replace lewat findViewHolderForAdapterPosition.
     */
    fun requestHiResForZoom(scale: Float, visiblePositions: List<Int>) {
        // At scale 1.5 or below, nothing is requested, and drawables already upgraded stay until
        // the row rebinds or cancelHiResRequests puts the normal decode back.
        if (scale <= 1.5f) return
        val rv = attachedRecyclerView ?: return

        // Kalau scale berubah signifikan (>30%), reset tracking supaya
        // gambar di-upgrade ulang dengan resolusi baru (user bisa zoom in/out
        // bebas). Threshold 1.3× mencegah churn dari jitter kecil koordinat.
        if (lastHiResScale > 0f && (scale > lastHiResScale * 1.3f || scale < lastHiResScale * 0.7f)) {
            hiResUpgradedPositions.clear()
        }
        lastHiResScale = scale

        // Target = screenWidth × scale.
        // At 3.5× scale on 1080p screen = 3780px target width.
        val targetWidth = (screenWidthPx * scale).toInt()

        for (position in visiblePositions) {
            if (position in hiResUpgradedPositions) continue
            val item = items.getOrNull(position) ?: continue
            // Hi-res hanya untuk gambar yang sudah sukses dimuat
            if (item.state != ImageItemState.SUCCESS) continue

            // Cap by source dims — tidak perlu upscale lebih dari sumber.
            val finalW = targetWidth.coerceAtMost(
                if (item.sourceW > 0) item.sourceW else targetWidth
            )
            // Skip hi-res upgrade kalau target kurang dari 1.2× screenWidthPx.
            if (finalW < (screenWidthPx * 1.2f).toInt()) continue
            // Example: a 1600x4800 source with finalW 1600 gives finalH 4800. Without source
            // dimensions the height is left to the original size.
            val finalH = if (item.sourceW > 0 && item.sourceH > 0) {
                ((item.sourceH.toFloat() / item.sourceW) * finalW).toInt()
            } else {
                Target.SIZE_ORIGINAL
            }

            // Cancel target hi-res lama untuk posisi ini kalau ada (rapid zoom)
            hiResTargets[position]?.let { glide.clear(it) }

            // The target is not bound to a view. The holder is looked up only when the result
            // arrives, so a row scrolled away drops the result and is not marked upgraded. A later
            // call retries it.
            val target = object : CustomTarget<Drawable>(finalW, finalH) {
                private var shownIn: ImageView? = null
                private var shown: Drawable? = null
                private var previous: Drawable? = null
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // Cari viewHolder aktif di posisi ini; kalau ada, replace drawable
                    // TANPA notifyItemChanged.
                    val holder = rv.findViewHolderForAdapterPosition(position) ?: return
                    val image = holder.itemView.findViewWithTag<ImageView>("img") ?: return
                    shownIn = image; shown = resource; previous = image.drawable
                    image.setImageDrawable(resource)
                    hiResUpgradedPositions.add(position)
                }
                // Clearing hands the bitmap back to Glide, so a view still showing it gets back the
                // drawable it had before, which its own (still active) target holds.
                override fun onLoadCleared(placeholder: Drawable?) {
                    shownIn?.let { if (it.drawable === shown) it.setImageDrawable(previous) }
                    shownIn = null; shown = null; previous = null
                }
            }

            glide.load(item.url)
                // DATA cache: gambar sudah di disk setelah load utama, jadi hi-res
                // tinggal re-decode + downsample tanpa HTTP fetch.
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .override(finalW, finalH)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                // dontAnimate supaya transisi fade Glide tidak interfere saat
                // setImageDrawable dipanggil — drawable replace harus instant.
                .dontAnimate()
                .into(target)

            // Only the latest request per position is tracked; the earlier one was cleared above.
            hiResTargets[position] = target
        }
    }

    /**
     * Cancel semua hi-res in-flight request, clear tracking hi-res posisi,
     * dan reset scale terakhir.
     */
    fun cancelHiResRequests() {
        // With nothing tracked this returns early, so lastHiResScale keeps its value.
        if (hiResTargets.isEmpty() && hiResUpgradedPositions.isEmpty()) return
        hiResTargets.values.forEach { glide.clear(it) }
        hiResTargets.clear()
        hiResUpgradedPositions.clear()
        lastHiResScale = 0f
    }

    override fun getItemCount(): Int = items.size

    /**
     * Query informasi tinggi dari luar supaya tidak perlu akses langsung
     * ke internal items.
     */
    fun getAllHeightsKnown(): Boolean =
        items.isNotEmpty() && items.all { it.resolvedHeight > 0 }

    /**
     * Rows with unknown height add 0, so this total is exact only when getAllHeightsKnown() is
     * true.
     */
    fun getTotalContentHeight(): Int =
        items.sumOf { it.resolvedHeight }

    // ─── ViewHolder ──────────────────────────────────────────────────

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return ImageViewHolder(createItemView(parent.context))
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // Cancel target sebelumnya SEBELUM `holder.bind()` jalan
        // supaya request lama tidak ke-race dengan request dari bind baru.
        activeTargets[position]?.let { glide.clear(it) }
        // Kosongkan entry lama sebelum bind; loadImage() akan mencatat target baru.
        activeTargets.remove(position)
        // A rebound row shows the normal decode again, so a later zoom upgrades it anew.
        hiResUpgradedPositions.remove(position)
        // The old target for this position is cleared first. Its onLoadCleared nulls the drawable,
        // which is why showSuccess reloads a SUCCESS item.
        holder.bind(items[position], position)
    }

    override fun onViewRecycled(holder: ImageViewHolder) {
        super.onViewRecycled(holder)
        // Pakai posisi bind terakhir holder untuk glide.clear dan activeTargets cleanup:
        // `bindingAdapterPosition` tidak diketahui setelah notifyDataSetChanged.
        val pos = holder.currentPosition
        if (pos != RecyclerView.NO_POSITION) {
            activeTargets[pos]?.let { glide.clear(it) }
            activeTargets.remove(pos)
        }
        // Resetting currentPosition to -1 makes pending callbacks for this holder fail their
        // position guard.
        holder.recycle()
    }

    // ─── View Building ────────────────────────────────────────────────

    private fun createItemView(ctx: Context): FrameLayout {
        val container = FrameLayout(ctx).apply {
            // This starting height equals the placeholder; bind() replaces it with the real height
            // or with MATCH_PARENT.
            layoutParams = RecyclerView.LayoutParams(
                // Lebar full-width; tinggi di-handle ImageViewHolder.bind()
                // via `params.height = resolvedHeight`.
                RecyclerView.LayoutParams.MATCH_PARENT,
                placeholderHeightPx
            ).apply {
                setMargins(0, 0, 0, 0)
            }
            setBackgroundColor(theme.readerBg)
        }

        // ImageView untuk konten gambar — FIT_XY supaya gambar mengisi
        // container setinggi resolvedHeight (di-set di bind()).
        val image = ImageView(ctx).apply {
            // The "img", "progress" and container tags are the lookup keys used by
            // ImageViewHolder, the hi-res path and the zoom effect. A renamed tag must change
            // everywhere.
            tag = "img"
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // FIT_XY does not distort in vertical mode because the container height is already the
            // source aspect ratio at screen width.
            scaleType = ImageView.ScaleType.FIT_XY
            visibility = View.INVISIBLE
        }
        // Children added later draw on top, so the spinner and status panels sit above the image.
        container.addView(image)

        // Progress spinner
        val progress = ArcSpinnerView(ctx, theme.accent).apply {
            tag = "progress"
            layoutParams = FrameLayout.LayoutParams(
                dpToPx(32f),
                dpToPx(32f),
                Gravity.CENTER
            )
        }
        container.addView(progress)

        // Reload container
        container.addView(createReloadContainer(ctx))

        // Gagal total
        container.addView(createErrorContainer(ctx))

        // Terlalu besar
        container.addView(createOversizedContainer(ctx))

        return container
    }

    private fun createReloadContainer(ctx: Context): LinearLayout {
        val reloadContainer = LinearLayout(ctx).apply {
            tag = "reload_container"
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            visibility = View.GONE
        }

        val btn = TextView(ctx).apply {
            tag = "reload_btn"
            text = "Coba Lagi"
            setTextColor(theme.accent)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dpToPx(24f), dpToPx(10f), dpToPx(24f), dpToPx(10f))
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(20f).toFloat()
                setStroke(dpToPx(1.5f), theme.cardBorder)
                setColor(theme.cardBg)
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        reloadContainer.addView(btn)

        val subtext = TextView(ctx).apply {
            tag = "reload_sub"
            text = ""
            setTextColor(theme.textMuted)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(6f)
            }
        }
        reloadContainer.addView(subtext)

        return reloadContainer
    }

    private fun createErrorContainer(ctx: Context): LinearLayout {
        val errContainer = LinearLayout(ctx).apply {
            tag = "error_container"
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            visibility = View.GONE
        }

        val icon = ImageView(ctx).apply {
            setImageResource(android.R.drawable.ic_dialog_alert)
            setColorFilter(theme.error, PorterDuff.Mode.SRC_IN)
            layoutParams = LinearLayout.LayoutParams(dpToPx(32f), dpToPx(32f)).apply {
                bottomMargin = dpToPx(8f)
            }
        }
        errContainer.addView(icon)

        val title = TextView(ctx).apply {
            text = "Gambar Gagal Dimuat"
            setTextColor(theme.textMuted)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dpToPx(4f) }
        }
        errContainer.addView(title)

        val tip = TextView(ctx).apply {
            text = "Klik ikon Lapor (❗) di kanan atas"
            setTextColor(theme.textMuted)
            alpha = 0.7f
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        errContainer.addView(tip)

        return errContainer
    }

    private fun createOversizedContainer(ctx: Context): LinearLayout {
        val oversized = LinearLayout(ctx).apply {
            tag = "oversized_container"
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            visibility = View.GONE
        }

        val icon = TextView(ctx).apply {
            text = "⚠"
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        oversized.addView(icon)

        val title = TextView(ctx).apply {
            text = "Gambar terlalu besar"
            setTextColor(theme.error)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(4f) }
        }
        oversized.addView(title)

        val sub = TextView(ctx).apply {
            text = "Resolusi melebihi batas aman"
            setTextColor(theme.textMuted)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(2f) }
        }
        oversized.addView(sub)

        return oversized
    }

    // ─── ViewHolder ───────────────────────────────────────────────────

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * This cast relies on onCreateViewHolder always passing the FrameLayout from
         * createItemView.
         */
        val container: FrameLayout = itemView as FrameLayout
        val imageView: ImageView = container.findViewWithTag("img")
        // Spinner ArcSpinnerView yang dibuat di createItemView dengan tag "progress".
        internal val progressBar: ArcSpinnerView = container.findViewWithTag("progress")
        private val reloadContainer: LinearLayout = container.findViewWithTag("reload_container")
        private val reloadButton: TextView = container.findViewWithTag("reload_btn")
        private val reloadSubtext: TextView = container.findViewWithTag("reload_sub")
        private val errorContainer: LinearLayout = container.findViewWithTag("error_container")
        private val oversizedContainer: LinearLayout = container.findViewWithTag("oversized_container")
        var currentPosition: Int = -1

        fun bind(item: ImageItem, position: Int) {
            currentPosition = position

            val lp = container.layoutParams
            if (isHorizontalMode) {
                // Mode horizontal: container matchParent di kedua
                // dimensi, ImageView FIT_CENTER untuk letterbox/pillarbox.
                // Kalau lp sudah match-parent dari bind sebelumnya, skip set ulang.
                if (lp.width != RecyclerView.LayoutParams.MATCH_PARENT ||
                    lp.height != RecyclerView.LayoutParams.MATCH_PARENT
                ) {
                    lp.width = RecyclerView.LayoutParams.MATCH_PARENT
                    lp.height = RecyclerView.LayoutParams.MATCH_PARENT
                    container.requestLayout()
                }
                if (imageView.scaleType != ImageView.ScaleType.FIT_CENTER) {
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                }
            } else {
                // Mode vertical: tinggi = resolvedHeight, FIT_XY.
                if (imageView.scaleType != ImageView.ScaleType.FIT_XY) {
                    imageView.scaleType = ImageView.ScaleType.FIT_XY
                }
                // requestLayout hanya kalau tinggi benar-benar berubah.
                val h = when {
                    // A known height wins over failedHeightPx, even for failed rows.
                    item.resolvedHeight > 0 -> item.resolvedHeight
                    item.state == ImageItemState.FAILED_TOTAL ||
                        item.state == ImageItemState.OVERSIZED -> failedHeightPx
                    else -> placeholderHeightPx
                }
                if (lp.height != h) {
                    lp.height = h
                    container.requestLayout()
                }
            }

            when (item.state) {
                ImageItemState.LOADING -> showLoading(item, position)
                ImageItemState.SUCCESS -> showSuccess(item, position)
                ImageItemState.ERROR -> showError(item, position)
                ImageItemState.FAILED_TOTAL -> showFailedTotal()
                ImageItemState.OVERSIZED -> showOversized()
            }
            // Sync zoom render effect supaya item yang baru di-bind
            // saat user sedang zoom langsung ikut efek zoom.
            syncZoomEffect(imageView)
        }

        private fun hideAll() {
            progressBar.visibility = View.GONE
            reloadContainer.visibility = View.GONE
            errorContainer.visibility = View.GONE
            oversizedContainer.visibility = View.GONE
            imageView.visibility = View.INVISIBLE
        }

        private fun showLoading(item: ImageItem, position: Int) {
            hideAll()
            progressBar.visibility = View.VISIBLE
            loadImage(item, position)
        }

        private fun showSuccess(item: ImageItem, position: Int) {
            hideAll()
            // A SUCCESS item reloads only when the view has no drawable. recycle() and
            // onLoadCleared both set it to null.
            if (imageView.drawable == null) {
                loadImage(item, position)
            } else {
                imageView.visibility = View.VISIBLE
            }
        }

        private fun showError(item: ImageItem, position: Int) {
            hideAll()
            reloadContainer.visibility = View.VISIBLE

            // retryCount counts retries already made, so the first failure shows "0/3".
            reloadSubtext.text = "Percobaan ${item.retryCount}/${ImageItem.MAX_RETRY}"

            // The listener is set on every bind so it captures the position this holder now shows.
            reloadButton.setOnClickListener {
                retryLoad(position)
            }
        }

        private fun showFailedTotal() {
            hideAll()
            errorContainer.visibility = View.VISIBLE
        }

        private fun showOversized() {
            hideAll()
            oversizedContainer.visibility = View.VISIBLE
        }

        private fun loadImage(item: ImageItem, position: Int) {
            progressBar.visibility = View.VISIBLE
            imageView.visibility = View.INVISIBLE

            // Preload target untuk posisi ini dikeluarkan dari map lalu
            // di-clear, digantikan request utama di bawah.
            val preloadTarget = preloadTargetsByPosition.remove(position)
            if (preloadTarget != null) {
                glide.clear(preloadTarget)
                preloadedPositions.remove(position)
            }

            // Target size = (screenWidthPx, tinggi proporsional dari sourceW/H),
            // sama dengan resolvedHeight → tidak perlu re-layout saat
            // onResourceReady.
            val target = object : CustomTarget<Drawable>(
                screenWidthPx,
                if (item.sourceW > 0 && item.sourceH > 0) {
                    ((item.sourceH.toFloat() / item.sourceW) * screenWidthPx)
                        .toInt().coerceAtLeast(1)
                } else Target.SIZE_ORIGINAL
            ) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // Guard dua-arah:
                    // - `currentPosition == position` mencegah drawable item A
                    //   tersetel ke item B saat RecyclerView recycle.
                    // - `bindingAdapterPosition == position` supaya target stale
                    //   tidak menimpa item lain yang sudah rebind ke pos sama.
                    if (currentPosition != position ||
                        bindingAdapterPosition != position) {
                        return
                    }
                    imageView.setImageDrawable(resource)
                    imageView.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE

                    // Kalau resolvedHeight belum diketahui, hitung dari
                    // dimensi drawable.
                    if (!isHorizontalMode && item.resolvedHeight == 0) {
                        val w = resource.intrinsicWidth
                        val h = resource.intrinsicHeight
                        if (w > 0 && h > 0) {
                            val scaledH = ((h.toFloat() / w) * screenWidthPx).toInt().coerceAtLeast(1)
                            item.resolvedHeight = scaledH
                            val lp = container.layoutParams
                            if (lp.height != scaledH) {
                                lp.height = scaledH
                                container.requestLayout()
                            }
                        }
                    }

                    // State is set after the view is updated, so onImageLoaded sees SUCCESS.
                    item.state = ImageItemState.SUCCESS
                    callback.onImageLoaded(position)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // Guard serupa onResourceReady
                    if (currentPosition != position ||
                        bindingAdapterPosition != position
                    ) return

                    // With the limit at 3, an item gets its first load plus three retries before
                    // it becomes FAILED_TOTAL.
                    if (item.retryCount >= ImageItem.MAX_RETRY) {
                        item.state = ImageItemState.FAILED_TOTAL
                        showFailedTotal()
                    } else {
                        item.state = ImageItemState.ERROR
                        showError(item, position)
                    }
                    callback.onImageError(position)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // Request di-clear → lepas drawable lama dari view.
                    imageView.setImageDrawable(null)
                }
            }

            // The size, disk strategy and downsample match the preload request, so both decode the
            // same dimensions.
            glide.load(item.url)
                // DATA cache consistent dengan preload — cache hit dari disk
                // langsung di-decode tanpa HTTP fetch berulang.
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .override(screenWidthPx,
                    if (item.sourceW > 0 && item.sourceH > 0) {
                        ((item.sourceH.toFloat() / item.sourceW) * screenWidthPx)
                            .toInt().coerceAtLeast(1)
                    } else Target.SIZE_ORIGINAL)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                // Priority HIGH karena gambar yang di-bind ke viewport adalah
                // apa yang user lihat sekarang.
                .priority(Priority.HIGH)
                .dontAnimate()
                .into(target)

            // Tracking target sebagai POSITION-KEYED, supaya bisa di-cancel
            // kalau view direcycle untuk posisi lain.
            activeTargets[position] = target
        }

        private fun retryLoad(position: Int) {
            // The item list may have been replaced since this listener was set.
            if (position < 0 || position >= items.size) return
            val item = items[position]
            if (item.retryCount >= ImageItem.MAX_RETRY) {
                item.state = ImageItemState.FAILED_TOTAL
                showFailedTotal()
                return
            }
            item.retryCount++
            item.state = ImageItemState.LOADING
            showLoading(item, position)
        }

        fun recycle() {
            imageView.setImageDrawable(null)
            // Clear render effect supaya imageView bersih saat di-recycle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // setRenderEffect exists only from API 33.
                imageView.setRenderEffect(null)
            }
            currentPosition = -1
        }
    }

    // ─── Preload ───────────────────────────────────────────────────────

    /**
     * Preload window ke depan 2 layar (hingga 5 layar) + 0.5 layar ke belakang,
     * didasarkan pada `avgItemRatio` (rolling average tinggi item vs tinggi layar).
     *
     *   - Item setinggi layar atau lebih (ratio ≥ 1): window ke depan 2 layar.
     *   - Item lebih pendek dari layar (ratio < 1): window ke depan membesar
     *     menjadi 2 / ratio layar, maksimal 5 layar.
     *
     * Hard cap MAX_PRELOAD_TARGETS=20: target tertua di-evict lebih dulu.
     */
    fun preloadAround(centerIndex: Int) {
        if (items.isEmpty()) return
        val lastIdx = items.lastIndex
        // The default initialCenter of 2 is clamped for chapters with fewer than three pages.
        val safeCenter = centerIndex.coerceIn(0, lastIdx)

        // Window size adaptif.
        // Example: ratio 0.5 gives 2/0.5 = 4 screens; ratio 0.3 gives 6.67, capped at 5.
        val forwardScreens = if (avgItemRatio >= 1.0f) FORWARD_SCREENS else
            (FORWARD_SCREENS / avgItemRatio).coerceAtMost(FORWARD_SCREENS_CAP)
        // Example: a 2000px screen at 2 screens gives 4000px. The 3000px floor applies on screens
        // shorter than 1500px.
        val rawForwardHeightPx = (screenHeightPx * forwardScreens).toInt()
            .coerceAtLeast(FORWARD_FLOOR_PX)
        // Asymmetric backward — 0.5 screen saja.
        val minBackwardHeightPx = (screenHeightPx * BACKWARD_SCREENS).toInt()
            .coerceAtLeast(BACKWARD_FLOOR_PX)

        // Hitung rentang [start, end] berdasarkan akumulasi tinggi item.
        var forwardSum = 0
        var end = safeCenter
        for (i in (safeCenter + 1) until items.size) {
            // Each item counts as at least 300dp, so rows with unknown (0) height still move the
            // window forward and the loop ends.
            forwardSum += items[i].resolvedHeight.coerceAtLeast(placeholderHeightPx)
            end = i
            if (forwardSum >= rawForwardHeightPx) break
        }
        var backwardSum = 0
        var start = safeCenter
        for (i in (safeCenter - 1) downTo 0) {
            backwardSum += items[i].resolvedHeight.coerceAtLeast(placeholderHeightPx)
            start = i
            if (backwardSum >= minBackwardHeightPx) break
        }

        if (start <= end) {
            for (i in start..end) {
                // The center row is skipped because it is expected to be bound by the viewport,
                // which loads it at HIGH priority.
                if (i == safeCenter) continue
                if (i in preloadedPositions) continue
                // Lewati gambar FAILED/OVERSIZED.
                val item = items.getOrNull(i) ?: continue
                if (item.state == ImageItemState.FAILED_TOTAL ||
                    item.state == ImageItemState.OVERSIZED) {
                    // Failed rows are marked as handled, so later calls skip them without creating
                    // a request.
                    preloadedPositions.add(i)  // tandai sebagai handled supaya tidak diproses ulang
                    continue
                }

                // Target size = PROPORSIONAL lebar+tinggi real (pakai sourceW/H kalau ada).
                val tW = screenWidthPx
                val tH = if (item.sourceW > 0 && item.sourceH > 0) {
                    ((item.sourceH.toFloat() / item.sourceW) * tW).toInt().coerceAtLeast(1)
                } else Target.SIZE_ORIGINAL

                // Preload ke map TERPISAH. Target ini di-clear di
                // `loadImage()` saat view masuk viewport.
                val target = glide.load(item.url)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    // Ukuran decode dibatasi ke lebar layar.
                    .override(tW, tH)
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .priority(Priority.NORMAL)
                    .dontAnimate()
                    .preload(tW, tH)

                // Insertion order decides eviction, not distance from the center. A re-preloaded
                // position goes to the end.
                preloadTargetsByPosition[i] = target
                preloadedPositions.add(i)
            }
        }

        // Cap MAX_PRELOAD_TARGETS — kalau di atas batas, kick out
        // FIFO. `LinkedHashMap` iteration order = insertion order, jadi `.first()`
        // = entry paling awal → eviction rolling naturally.
        while (preloadTargetsByPosition.size > MAX_PRELOAD_TARGETS) {
            // The first entry is the oldest preload, which may be behind or ahead of the current
            // center.
            val oldest = preloadTargetsByPosition.entries.first()
            glide.clear(oldest.value)
            preloadTargetsByPosition.remove(oldest.key)
            // Removing it from preloadedPositions lets the position be preloaded again when the
            // window next reaches it.
            preloadedPositions.remove(oldest.key)
        }
    }

    // ─── Zoom render effect ──────────────────────────────────────────
    //
    // State flag untuk apply/clear BicubicEffect. `zoomEffectActive` dibaca
    // di ViewHolder.bind() supaya item yang baru di-bind ikut state zoom.
    private var zoomEffectActive = false

    /** Aplikasikan BicubicEffect ke semua ImageView visible + semua future bind. */
    fun applyZoomEffectForVisibleItems() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (zoomEffectActive) return
        // If no effect is available, nothing changes and the flag stays false.
        val effect = BicubicEffect.get() ?: return
        // The flag is set before the RecyclerView check, so binds made while detached still get
        // the effect.
        zoomEffectActive = true
        val rv = attachedRecyclerView ?: return
        // Sync ke ImageView yang sudah bind dulu — bind() berikutnya akan
        // baca flag `zoomEffectActive` dan set effect sendiri.
        for (i in 0 until rv.childCount) {
            val v = rv.getChildAt(i) ?: continue
            val img = v.findViewWithTag<ImageView>("img") ?: continue
            img.setRenderEffect(effect)
        }
    }

    /** Hapus BicubicEffect dari semua ImageView + cancel sync untuk bind future. */
    fun clearZoomEffect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (!zoomEffectActive) return
        zoomEffectActive = false
        val rv = attachedRecyclerView ?: return
        for (i in 0 until rv.childCount) {
            val v = rv.getChildAt(i) ?: continue
            val img = v.findViewWithTag<ImageView>("img") ?: continue
            img.setRenderEffect(null)
        }
    }

    /**
     * Set/clear render effect di ImageView konten berdasar `zoomEffectActive`.
     * Dipakai dari holder.bind() supaya gambar baru langsung ikut sync ke state zoom.
     */
    private fun syncZoomEffect(imageView: ImageView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // The effect is fetched on every bind, so rows bound after clearZoomEffect() get null.
        imageView.setRenderEffect(if (zoomEffectActive) BicubicEffect.get() else null)
    }

    // ─── Util ─────────────────────────────────────────────────────────

    private fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
}
