/*
 * Shows a scanned document's pages in a swipeable pager and exports them either as JPEG images or
 * as one PDF. The document arrives as a parcelable intent extra in onCreate and is kept in a field
 * that every export path reads. The share dialog reports the user's choice through
 * onShareOptionSelected, which branches on whether a target app was picked. With no target, pages
 * are saved to the gallery or a PDF is copied to Downloads. With a target, images or the PDF are
 * sent to that app. PDF export builds the file in the cache off the main thread and then hands it
 * to sharePdfFile on the main thread.
 */
package solmenia.app.scannerpdf.ui.review

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import share.ShareDialogFragment
import solmenia.app.scannerpdf.R
import solmenia.app.scannerpdf.ScannerApplication
import databinding.ActivityReviewBinding
import adapter.PageAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import kotlin.math.min
import model.ScannedDocument
import base.BaseActivity
import callbacks.ActionClickListener
import callbacks.PageChangeCallback
import callbacks.ReviewResultCallback
import imaging.BitmapUtils
import permissions.PermissionUtils
import store.ResultStore
import store.ResultStoreImpl

/**
 * Implements the share dialog's listener, so the dialog reports the picked MIME type and optional
 * target app through onShareOptionSelected.
 */
class ReviewActivity : BaseActivity(), ShareDialogFragment.Listener {

    /**
     * Built by hand in onCreate from views looked up by ID, not by the generated inflate helper.
     */
    private lateinit var binding: ActivityReviewBinding
    /**
     * Assigned in onCreate from the "document" extra. If that extra is missing, the activity
     * finishes before this is set, so reading it from the companion or the callbacks would throw.
     */
    lateinit var document: ScannedDocument
    private lateinit var pageAdapter: PageAdapter
    var mimeType: String = "application/pdf"
    private val resultStore: ResultStore = ResultStoreImpl()
    /**
     * Both launchers are registered in field initializers because registerForActivityResult must
     * be called before the activity reaches STARTED. Each passes this activity and its own code (0
     * or 1) to ReviewResultCallback.
     */
    val startActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ReviewResultCallback(this, 0)
        )
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            ReviewResultCallback(this, 1)
        )

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_review, null, false)
        // Looks up a required child view and fails if the layout lacks it
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        // The views are passed in the constructor's parameter order. A missing ID throws from
        // requireChild before setContentView runs.
        binding = ActivityReviewBinding(
            view as ConstraintLayout,
            requireChild<ImageButton>(R.id.btn_back),
            requireChild<LinearLayout>(R.id.layout_actions),
            requireChild<LinearLayout>(R.id.layout_ads),
            requireChild<RelativeLayout>(R.id.layout_delete),
            requireChild<RelativeLayout>(R.id.layout_modify),
            requireChild<RelativeLayout>(R.id.layout_share),
            requireChild<RelativeLayout>(R.id.layout_topbar),
            requireChild<TextView>(R.id.textview_name),
            requireChild<TextView>(R.id.textview_page),
            requireChild<ViewPager2>(R.id.view_pager)
        )
        setContentView(binding.root)

        // Hands the ads layout to the inherited adsContainer before onResume calls loadAds.
        adsContainer = binding.layoutAds

        // Without a document there is nothing to show, so the activity closes at once and skips
        // the setup below.
        val doc = intent.getParcelableExtra<ScannedDocument>("document")
        if (doc == null) {
            finish()
            return
        }
        document = doc
        binding.textviewName.text = doc.name
        // Starting label for the first page; a 5-page document shows "1 of 5".
        binding.textviewPage.text = "1 of ${document.pages.size}"

        pageAdapter = PageAdapter(document.pages)
        binding.viewPager.adapter = pageAdapter
        // ViewPager2 keeps up to 3 pages on each side of the current one bound, so nearby pages do
        // not re-bind while swiping.
        binding.viewPager.offscreenPageLimit = 3
        binding.viewPager.registerOnPageChangeCallback(PageChangeCallback(this))

        binding.btnBack.setOnClickListener(ActionClickListener(this, 0))
        binding.layoutModify.setOnClickListener(ActionClickListener(this, 1))
        binding.layoutDelete.setOnClickListener(ActionClickListener(this, 2))
        binding.layoutShare.setOnClickListener(ActionClickListener(this, 3))

        // Drop any previously exported PDF of this document from the cache
        // exportPdf reuses a cached PDF if one exists, so deleting it here makes each opening
        // rebuild the PDF from the current pages.
        val file = File(cacheDir, document.name + ".pdf")
        if (file.exists()) {
            file.delete()
        }
        val eventName = "zz_open_review_activity"
        val bundle = Bundle()
        // Firebase limits event names to 40 characters, so the name is cut to at most 40.
        // "zz_open_review_activity" has 23 characters, so it is kept whole.
        ScannerApplication.getInstance().firebaseAnalytics.logEvent(eventName.substring(0, min(40, eventName.length)), bundle)
    }

    override fun onResume() {
        super.onResume()
        loadAds()
    }

    /**
     * A null info means save on the device; a non-null info names the app that receives the share.
     */
    override fun onShareOptionSelected(type: String, info: ResolveInfo?) {
        mimeType = type
        if (info == null) {
            // The storage permission is requested only below Android Q when it is not yet granted.
            // The grant result then goes to ReviewResultCallback with code 1, and nothing is
            // exported here.
            if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                if (mimeType == "application/pdf") exportPdf(null) else saveImagesToGallery()
            }
        } else {
            if (type == "application/pdf") {
                exportPdf(info)
            } else {
                val eventName = "zz_export_images_to_others"
                val bundle = Bundle()
                ScannerApplication.getInstance().firebaseAnalytics.logEvent(eventName.substring(0, min(40, eventName.length)), bundle)
                val uriList = ArrayList<Uri>()
                for (scanPage in document.pages) {
                    // An edited image is preferred over the original capture.
                    val path = scanPage.editedPath ?: scanPage.path
                    val file = File(path)
                    try {
                        // getUriForFile throws for files outside the provider's configured paths;
                        // such a page is logged and left out of the share.
                        val uri = FileProvider.getUriForFile(this, "solmenia.app.scannerpdf.provider", file)
                        uri?.let(uriList::add)
                    } catch (ignored: Exception) {
                        ignored.printStackTrace()
                    }
                }
                // If no page yielded a URI, no intent is sent.
                if (uriList.isNotEmpty()) {
                    val intent = Intent()
                    // One URI uses ACTION_SEND with a single EXTRA_STREAM. Several use
                    // ACTION_SEND_MULTIPLE with a list: three pages give ACTION_SEND_MULTIPLE and
                    // a three-item EXTRA_STREAM list.
                    intent.action = if (uriList.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND
                    intent.type = "image/jpeg"
                    // Limiting the intent to the chosen package sends it straight to that app with
                    // no chooser.
                    intent.setPackage(info.activityInfo.packageName)
                    if (uriList.size == 1) {
                        intent.putExtra(Intent.EXTRA_STREAM, uriList[0])
                    } else {
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
                    }
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Writes each page as a JPEG into MediaStore images on an IO coroutine while a non-cancelable
     * progress dialog blocks the UI.
     */
    private fun saveImagesToGallery() {
        val eventName = "zz_save_image_to_gallery"
        val bundle = Bundle()
        ScannerApplication.getInstance().firebaseAnalytics.logEvent(eventName.substring(0, min(40, eventName.length)), bundle)
        val progressDialog = Dialog(this)
        progressDialog.setContentView(LayoutInflater.from(this).inflate(R.layout.progress_dialog, null))
        progressDialog.setCancelable(false)
        progressDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog.show()
        lifecycleScope.launch(Dispatchers.IO) {
            for (scanPage in document.pages) {
                val path = scanPage.editedPath ?: scanPage.path
                val file = File(path)
                val resolver = contentResolver
                // A page that is missing or cannot be decoded is skipped.
                val srcBitmap = BitmapFactory.decodeFile(file.absolutePath) ?: continue
                // The page is passed through BitmapUtils.processBitmap together with its file
                // before it is compressed.
                val dstBitmap = BitmapUtils.processBitmap(file, srcBitmap)
                val values = ContentValues()
                values.put(MediaStore.Images.Media.TITLE, file.name)
                values.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later, IS_PENDING keeps the entry hidden until its bytes are
                    // written. RELATIVE_PATH places it under Pictures.
                    values.put(MediaStore.MediaColumns.IS_PENDING, true)
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                try {
                    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
                    } else {
                        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    } ?: throw IOException("Failed to create new MediaStore record.")
                    resolver.openOutputStream(uri).use { output ->
                        dstBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Clearing the values first makes the update change only IS_PENDING, which
                        // publishes the finished image.
                        values.clear()
                        values.put(MediaStore.MediaColumns.IS_PENDING, false)
                        resolver.update(uri, values, null, null)
                    }
                } catch (ignored: Exception) {
                    ignored.printStackTrace()
                }
            }
            // The dialog and toast must be touched on the main thread. The toast shows once the
            // loop ends, whether or not every page was saved.
            lifecycleScope.launch(Dispatchers.Main) {
                progressDialog.dismiss()
                Toast.makeText(this@ReviewActivity, getString(R.string.saved_to_gallery), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A cached PDF is reused when present. Otherwise it is built on Dispatchers.Default and shared
     * once ready.
     */
    private fun exportPdf(resolveInfo: ResolveInfo?) {
        val file = File(cacheDir, document.name + ".pdf")
        if (file.exists()) {
            sharePdfFile(file, resolveInfo)
        } else {
            val progressDialog = Dialog(this)
            progressDialog.setContentView(LayoutInflater.from(this).inflate(R.layout.progress_dialog, null))
            progressDialog.setCancelable(false)
            progressDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            progressDialog.show()
            lifecycleScope.launch(Dispatchers.Default) {
                val pdfDocument = PdfDocument()
                for (scanPage in document.pages) {
                    val path = scanPage.editedPath ?: scanPage.path
                    // A page that is missing or cannot be decoded is left out.
                    val bitmap = BitmapFactory.decodeFile(path) ?: continue
                    // Each PDF page takes the bitmap's pixel size, so a 1240x1754 image gives a
                    // 1240x1754 page. The fallback sizes apply only when a dimension is not
                    // positive.
                    val pageInfo = PdfDocument.PageInfo.Builder(
                        if (bitmap.width > 0) bitmap.width else 595,
                        if (bitmap.height > 0) bitmap.height else 842,
                        1
                    ).create()
                    val page = pdfDocument.startPage(pageInfo)
                    val canvas = page.canvas
                    val paint = Paint()
                    paint.color = Color.WHITE
                    // The page is filled with white before the bitmap is drawn at the origin, so
                    // transparent pixels come out white.
                    canvas.drawPaint(paint)
                    canvas.drawBitmap(bitmap, 0F, 0F, null)
                    pdfDocument.finishPage(page)
                }
                try {
                    FileOutputStream(file).use { pdfDocument.writeTo(it) }
                } catch (e: Exception) {
                    e.printStackTrace()
                    file.delete()
                } finally {
                    // close runs in finally, so the document's resources are released whether or
                    // not the write succeeded.
                    pdfDocument.close()
                }
                // A write failure deletes the partial file, so the existence check below then
                // decides between sharing and the error toast.
                lifecycleScope.launch(Dispatchers.Main) {
                    progressDialog.dismiss()
                    if (file.exists()) {
                        sharePdfFile(file, resolveInfo)
                    } else {
                        Toast.makeText(this@ReviewActivity, "Unable to export pdf file, please try again", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * With no target app, the cached PDF is copied into the public Downloads location. With a
     * target, a provider URI to the cached file is sent to that app.
     */
    private fun sharePdfFile(file: File, resolveInfo: ResolveInfo?) {
        if (resolveInfo == null) {
            val eventName = "zz_export_pdf_to_download"
            val bundle = Bundle()
            ScannerApplication.getInstance().firebaseAnalytics.logEvent(eventName.substring(0, min(40, eventName.length)), bundle)
            // On Q and later a Downloads MediaStore entry is created. Older versions get a
            // provider URI for a file of the same name in the public Downloads directory, using
            // the "$packageName.provider" authority.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues()
                contentValues.put(MediaStore.Downloads.DISPLAY_NAME, document.name + ".pdf")
                contentValues.put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                contentValues.put(MediaStore.Downloads.SIZE, file.length())
                contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
            } else {
                val downloadsFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val authority = "$packageName.provider"
                FileProvider.getUriForFile(this, authority, File(downloadsFilePath, document.name + ".pdf"))
            }
            uri?.let {
                contentResolver.openOutputStream(it).use { output ->
                    BufferedInputStream(FileInputStream(file.absoluteFile)).use { input ->
                        val buffer = ByteArray(1024)
                        // Copies in 1024-byte chunks until read returns -1 at end of stream. Only
                        // the bytes actually read are written, so a short last chunk is written
                        // correctly.
                        var bytesRead = input.read(buffer, 0, buffer.size)
                        while (bytesRead != -1) {
                            output?.write(buffer, 0, bytesRead)
                            bytesRead = input.read(buffer, 0, buffer.size)
                        }
                    }
                    output?.flush()
                    Toast.makeText(this, getString(R.string.saved_to_download), Toast.LENGTH_LONG).show()
                }
            }
        } else {
            val eventName = "zz_export_pdf_to_others"
            val bundle = Bundle()
            ScannerApplication.getInstance().firebaseAnalytics.logEvent(eventName.substring(0, min(40, eventName.length)), bundle)
            // The cached file is exposed through the provider so the target app can read it
            // without direct file access.
            val fileUri = FileProvider.getUriForFile(this, "solmenia.app.scannerpdf.provider", file)
            if (fileUri != null) {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.setPackage(resolveInfo.activityInfo.packageName)
                intent.putExtra(Intent.EXTRA_STREAM, fileUri)
                intent.type = "application/pdf"
                startActivity(intent)
            }
        }
    }

    companion object {
        /**
         * Opens the share dialog with the page count under "countPage". Call it only after
         * onCreate has set document; otherwise the lateinit access throws.
         */
        fun showShareDialog(activity: ReviewActivity) {
            val pageCount = activity.document.pages.size
            val shareDialog = ShareDialogFragment()
            val args = Bundle()
            args.putInt("countPage", pageCount)
            shareDialog.arguments = args
            shareDialog.show(activity.supportFragmentManager, "ShareDialogFragment")
        }
    }
}
