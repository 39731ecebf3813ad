/*
 * Bridges three named call handlers to Android: locale calls go to LocaleHandler, image picks
 * launch ACTION_PICK under request code 1122, and file picks launch ACTION_GET_CONTENT under
 * request code 1123. Each launch stores its reply object first, either in AppInstance for images
 * or in pendingResult for files. onActivityResult answers that stored object later, after
 * compressing the image or resolving file paths on a background thread. The launch fields
 * imageQuality, mimeType and allowMultiple are set when a picker starts and read when its result
 * arrives, so a launch must come before its matching result.
 */
package com.elrorex.crm_mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap
import com.elrorex.crm_mobile.utils.FilePathResolver
import com.elrorex.crm_mobile.utils.LocaleHandler
import io.flutter.plugins.GeneratedPluginRegistrant
import localize.store.LocalizedContextWrapper
import n.a.d.a.j_2
import n.a.d.a.k_2
import java.io.File
import java.util.Locale

class MainActivity : io.flutter.embedding.android.j_2() {

    /**
     * These three strings are the names under which a() registers the locale, image and file
     * picker handlers.
     */
    private var localeChannel: String = "impact_lokale_plugin"
    private var imagePickChannel: String = "impact_image_pick"
    private var filePickerChannel: String = "file_picker_custom"
    /**
     * Set from each getImage call and read by saveCompressedImage when the picked image comes
     * back.
     */
    private var imageQuality: Int = 100
    private var mimeType: String? = null
    /**
     * Holds the file picker's reply from startFilePicker until processPickResult or a cancelled
     * picker answers it; a new file pick replaces it.
     */
    private var pendingResult: k_2.d? = null
    private var allowMultiple: Boolean = false

    init {
        j.e.e.a.j_2.a()
    }

    //Locale
    private fun handleLocaleCall(activity: MainActivity, call: j_2, result: k_2.d) {
        // The call's a field selects the action: setLocale, getStringArray or getLocale go to
        // LocaleHandler, and any other value is answered with notImplemented.
        if (call.a == "setLocale") {
            LocaleHandler.setLocale(activity, call, result)
        } else if (call.a == "getStringArray") {
            LocaleHandler.getStringArray(activity, call, result)
        } else if (call.a == "getLocale") {
            LocaleHandler.getLocale(call, result)
        } else {
            result.notImplemented()
        }
    }

    //Image pick
    private fun handleImageCall(activity: MainActivity, call: j_2, result: k_2.d) {
        if (call.a == "getImage") {
            activity.pickImage(call, result)

        } else {
            result.notImplemented()
        }
    }

    private fun pickImage(call: j_2, result: k_2.d) {
        // Arguments that are not a HashMap are treated as an empty map.
        val args: Map<String, Any> = (call.b as? HashMap<String, Any>) ?: HashMap()
        Log.v(AppInstance.logTag(), "Get Image")
        // The reply is parked in AppInstance so that onActivityResult can answer it once the
        // picker returns.
        AppInstance.setImageResult(result)
        // The arguments must carry an Int under imageQuality, because this cast has no fallback
        // value.
        imageQuality = args["imageQuality"] as Int
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        // 1122 is the code that onActivityResult matches to route the answer to the image branch.
        startActivityForResult(intent, 1122)
    }


    //File picker
    private fun handleFilePickerCall(activity: MainActivity, call: j_2, result: k_2.d) {
        activity.startFilePicker(call, result)
    }

    /**
     * Plugins are registered first; then each of the three handlers is built from the engine and a
     * channel name, and is given a lambda that forwards to this activity.
     */
    override fun a(flutterEngine: io.flutter.embedding.engine.b) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        k_2(
            flutterEngine.d().b(),
            localeChannel
        ).a { call, result -> handleLocaleCall(this, call, result)}

        k_2(
            flutterEngine.d().b(),
            imagePickChannel
        ).a { call, result -> handleImageCall(this, call, result)}


        k_2(
            flutterEngine.d().b(),
            filePickerChannel
        ).a { call, result -> handleFilePickerCall(this, call, result)}

    }


    override fun attachBaseContext(newBase: Context) {
        // The base context is passed through LocalizedContextWrapper.wrap before the activity uses
        // it, so every lookup through it goes via the wrapper.
        super.attachBaseContext(LocalizedContextWrapper.wrap(newBase))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(
            AppInstance.logTag(),
            "RequestCode: $requestCode || Result Code: $resultCode || Data: $data"
        )
        when (requestCode) {
            1122 -> {
                if (requestCode == 1122 && resultCode == RESULT_OK) {
                    val uriPathResolver = UriPathResolver()
                    // A successful result with no intent or no uri answers the path error below.
                    val currentUri: Uri? = data?.data
                    // The path is resolved only when a uri came back; otherwise path stays null.
                    val path: String? = currentUri?.let {
                        uriPathResolver.resolve(
                            AppInstance.appContext(),
                            it
                        )
                    }
                    // Compression runs only while an image reply is still held, so a null reply
                    // leads to the else branch, where its safe call does nothing.
                    if (path != null && AppInstance.imageResult() != null) {
                        saveCompressedImage(path, false)
                    } else {
                        AppInstance.imageResult()?.error("ImagePick", "Failed to retrieve path.", null)
                    }
                } else {
                    // A cancelled picker answers no image.
                    AppInstance.imageResult()?.success(null)
                }
            }
            1123 -> {
                if (requestCode == 1123 && resultCode == RESULT_OK) {
                    Log.v(
                        AppInstance.logTag(),
                        "InActivity Result!! MAINACTIVITY request code: $requestCode"
                    )
                    // Path resolution runs off the main thread, and finishWithResult posts each
                    // reply back to the UI thread.
                    Thread {
                        processPickResult(data, this)
                    }.start()
                } else {
                    // A cancelled picker answers no file.
                    pendingResult?.let { finishWithResult(it, null, true) }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Maps a picker type to a MIME filter, for example "__CUSTOM_JPG" splits into ["", "JPG"],
     * becomes "jpg", and maps to "image/jpeg". An unknown extension yields "unsupported", and an
     * unrecognised type yields null.
     */
    private fun resolveMimeType(type: String): String? {
        var fileType: String? = null
        if (type.contains("__CUSTOM_")) {
            val allowedExtensions: List<String> =
                type.split("__CUSTOM_")
            val singularFileExtension: String = allowedExtensions[1].lowercase(Locale.getDefault())
            val extensionMap = MimeTypeMap.getSingleton()
            fileType = extensionMap.getMimeTypeFromExtension(singularFileExtension)
            fileType = fileType ?: "unsupported"
            Log.v(AppInstance.logTag(), "Custom file type: $fileType")
        } else if (type == "AUDIO") {
            fileType = "audio/*"
        } else if (type == "IMAGE") {
            fileType = "image/*"
        } else if (type == "VIDEO") {
            fileType = "video/*"
        } else if (type == "ANY") {
            fileType = "*/*"
        }
        return fileType
    }

    private fun startFilePicker(call: j_2, result: k_2.d) {
        Log.v(AppInstance.logTag(), "File picker called")
        pendingResult = result
        // The call's a field doubles as the file type, for example ANY, IMAGE or a __CUSTOM_
        // extension.
        val type = call.a
        mimeType = resolveMimeType(type)
        // The call's b field must be a Boolean; it decides whether several files may be picked.
        allowMultiple = call.b as Boolean
        // A null type means resolveMimeType did not recognise the name, so the call is answered
        // with notImplemented.
        if (mimeType == null) {
            result.notImplemented()
            return
        }

        if (mimeType == "unsupported") {
            val error =
                "Unsupported filter. Make sure that you are only using the extension without the dot, (ie., jpg instead of .jpg). This could also have happened because you are using an unsupported file extension.  If the problem persists, you may want to consider using FileType.ALL instead."
            result.error("FilePicker", error, null)
            return
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val rootDocDirectory: File? = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val type_uri = Uri.parse(
            rootDocDirectory?.path + File.separator
        )

        intent.setDataAndType(type_uri, mimeType)
        intent.type = mimeType
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // The picker is started only if some installed activity can handle the intent; otherwise
        // the call is answered with an error below.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, 1123)
            return
        }
        Log.e(
            AppInstance.logTag(),
            "Can't find a valid activity to handle the request. Make sure you've a file explorer installed."
        )
        val error = "Can't handle the provided file type."
        result.error("FilePicker", error, null)
    }

    /**
     * A success sends data as the reply; a failure with a message sends it as a FilePicker error;
     * a failure with null data answers notImplemented.
     */
    private fun replyResult(success: Boolean, result: k_2.d, data: Any?) {
        if (success) {
            result.success(data)
        } else if (data != null) {
            result.error("FilePicker", data as String?, null)
        } else {
            result.notImplemented()
        }
    }


    /**
     * The image is compressed into the app's external Pictures directory at imageQuality. If that
     * directory is unavailable, the compressor stays null and the reply receives null.
     */
    private fun saveCompressedImage(imagePath: String, isUri: Boolean) {
        //compress and save to private storage
        val compressConfig =
            CompressConfig()
        val outputDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val compressor = outputDir?.let { ImageCompressor(it, compressConfig) }
        val compressedFile = compressor?.compress(imagePath, null, null, imageQuality)

        AppInstance.imageResult()?.success(compressedFile)
    }

    /**
     * processPickResult runs on a worker thread, so replies are posted to the UI thread from here.
     */
    private fun finishWithResult(result: k_2.d, data: Any?, success: Boolean) {
        runOnUiThread {
            replyResult(success, result, data)
        }
    }

    /**
     * Turns the picker intent into one or more filesystem paths and answers pendingResult,
     * resolving each uri through FilePathResolver.
     */
    private fun processPickResult(data: Intent?, activity: MainActivity) {
        var pathList = mutableListOf<String?>()
        var results: k_2.d
        val errorString = "Unknown activity error, please fill an issue."

        if (data == null) {
            pendingResult?.let { finishWithResult(it, errorString, false) }
            return
        }

        //Multi-selection handling for APIs 16+.
        var isVersionAboveSixteen = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            isVersionAboveSixteen = true
        }
        if (!isVersionAboveSixteen) {
            return
        }

        //Multi-selection
        if (data.clipData != null) {
            // Each clip item is resolved in order, so the list index matches the clip data index.
            val count = data.clipData!!.itemCount
            var currentItem = 0
            pathList = mutableListOf()
            while (currentItem < count) {
                val currentUri = data.clipData!!.getItemAt(currentItem).uri
                var path: String? =
                    FilePathResolver.getPathFromUri(currentUri, AppInstance.appContext())

                // When no direct path is found, a fallback path is requested for the item; it may
                // still be null and is added to the list anyway.
                if (path == null) {
                    path =
                        FilePathResolver.getFallbackPath(
                            AppInstance.appContext(),
                            currentUri,
                            pendingResult
                        )
                }
                pathList.add(path)
                Log.i("FilePicker", "[MultiFilePick] File #$currentItem - URI: ${currentUri.path}")
                currentItem += 1
            }

            // Three picked files are answered as a list of three paths, while a single clip item
            // is answered as a plain string.
            if (pathList.size > 1) {
                pendingResult?.let { finishWithResult(it, pathList, true) } ?: return
            } else {
                pendingResult?.let { finishWithResult(it, pathList[0], true) } ?: return
            }

        } else if (data.data != null) {
            //Single file handling
            val uri = data.data
            Log.i(AppInstance.logTag(), "[SingleFilePick] File URI:$uri")


            var path: String? =
                if (uri == null) null else FilePathResolver.getPathFromUri(uri, AppInstance.appContext())

            // The single-uri case uses the same direct-then-fallback order as the multi-select
            // loop.
            if (path == null) path =
                if (uri == null) null else FilePathResolver.getFallbackPath(
                    AppInstance.appContext(),
                    uri,
                    pendingResult
                )


            if (path != null) {
                Log.i(AppInstance.logTag(), "Absolute file path:$path")

                pendingResult?.let { finishWithResult(it, path, true) } ?: return
            } else {
                // Without a held reply there is no one to answer, so the method returns.
                results = pendingResult ?: return
                finishWithResult(results, "Failed to retrieve path.", false)
            }
        } else {
            // An intent that has neither clip data nor a data uri is answered with the generic
            // error.
            pendingResult?.let { finishWithResult(it, errorString, false) }
        }

    }

}
