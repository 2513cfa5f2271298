/*
 * Turns an image picked in a gallery or document picker into a local file path, shrinks large
 * images, uploads the file on a new thread and adds it to the current chat fragment as an image
 * message. handlePickedImage is the entry point. getFilePathFromUri resolves the Uri by provider
 * authority or scheme, with queryDataPath reading the media DATA column. sendImage then chooses
 * between the original file and a re-encoded JPEG copy, using calculateSampleSize to decode at
 * reduced size. Instances also act as a bitmap processor for the image loader, scaling each bitmap
 * to a fixed width.
 */
package com.miraro.chatbot.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.network.task.ImageUploadTask;
import com.miraro.chatbot.faq.ChatFragment;
import com.miraro.chatbot.model.ChatSession;
import com.miraro.chatbot.view.ActivityHolder;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 处理图片方面的工具类
 */

public class ImageUploadHelper implements BitmapProcessor {
    /**
     * Target width in pixels, fixed by the constructor. process applies the derived factor to both
     * axes.
     */
    private float targetWidth;

    public ImageUploadHelper(float width) {
        targetWidth = width;
    }

    /**
     * 按目标宽度等比缩放位图
     */
    @Override
    public Bitmap process(final Bitmap bitmap) {
        // The same factor on both axes keeps the aspect ratio. With targetWidth 200, a 400x300
        // bitmap gets scale 0.5 and becomes 200x150. Filtering is on, a new bitmap is returned,
        // and the input is not recycled here.
        float scale = targetWidth / bitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * data must be non-null, since getData runs before the try. A Uri that gives no path,
     * unmounted storage on API 23 and above, or any exception inside the try all end in the same
     * toast.
     */
    public static void handlePickedImage(final Activity activity, Intent data) {
        //获取到用户所选择的图片的Uri
        Uri selectedImage = data.getData();
        try {
            String imagePath = getFilePathFromUri(activity,selectedImage);
            if(imagePath==null){
                ChatUtils.showNoPngToast(activity);
                return;
            }
            // Below API 23 the storage state is not checked.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                File file = new File(imagePath);
                // 大于4M，图片压缩
                if(file.length() / 1000 > 4000 ) {
                    sendImage(activity, true,imagePath);
                } else{
                    sendImage(activity, false,imagePath);
                }
            }else{
                ChatUtils.showNoPngToast(activity);
            }
        }catch (Exception e){
            ChatUtils.showNoPngToast(activity);
        }
    }

    /**
     * Reflects over the declared fields of the object's runtime class, not inherited ones. It
     * returns true at the first field whose value is null or equals the empty string. If
     * reflection throws, the value found so far is returned.
     */
    private static boolean hasEmptyField(Object obj) {
        boolean hasEmpty = false;
        try {
            Field[] fields = obj.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                if (field.get(obj) == null || field.get(obj).equals("")) {
                    hasEmpty = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasEmpty;
    }

    /**
     * 发送照片
     *
     * @param needZip   是否需要压缩
     * @param imagePath 照片路径
     */
    private static void sendImage(Activity activity,boolean needZip, String imagePath) {
        Bitmap bitmap = null;
        File fileGallery = null;
        boolean isZoomSuccess = false;
        if (needZip && activity != null) {
            // Decodes in two passes. With inJustDecodeBounds set, the first pass fills only
            // outWidth and outHeight and returns no bitmap. The second pass decodes at the
            // computed sample size in ARGB_4444, which uses two bytes per pixel instead of the
            // four of ARGB_8888.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(imagePath, options);
            options.inSampleSize = calculateSampleSize(options);
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            options.inJustDecodeBounds = false;
            try {
                bitmap = BitmapFactory.decodeFile(imagePath, options);
                if (bitmap == null) {
                    ChatUtils.showNoPngToast(activity);
                    return;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                ChatUtils.showNoPngToast(activity);
                return;
            }
            isZoomSuccess = hasEmptyField(bitmap);
            // The copy is named from the session's user id, an underscore and the current
            // millisecond time. It is stored in a folder under the app's external files directory.
            String imageName = ChatbotSdk.getInstance().getUserInfo().getUserId() + "_" + System.currentTimeMillis();
            String dirFilePath = activity.getExternalFilesDir(null) + "/ElvaUploadImg/";
            File dir = new File(dirFilePath);
            // The output directory is made when missing; if that or writing the copy fails, the
            // original uncompressed file is sent instead.
            if (dir.exists() || dir.mkdirs()) {
                // The bytes are JPEG at quality 10.
                fileGallery = new File(dirFilePath, imageName + ".jpg");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, baos);
                }
                // The whole compressed buffer is written in one call, and try-with-resources
                // closes the stream even when the write fails.
                try (FileOutputStream fos = new FileOutputStream(fileGallery)) {
                    fos.write(baos.toByteArray());
                    fos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    fileGallery = new File(imagePath);
                }
            } else {
                fileGallery = new File(imagePath);
            }
        } else {
            // On the uncompressed path the picked file itself is what gets uploaded and shown.
            fileGallery = new File(imagePath);
            isZoomSuccess = false;
        }
        // An uncompressed file that is too large enters compression once; a compressed pass is not
        // repeated, since it would decode the same original again.
        if (fileGallery.length() / 1000 > 4000 && !isZoomSuccess && !needZip){
            sendImage(activity,true, imagePath);
        }else {
            if (activity != null) {
                // The upload starts on its own new thread, and the message with the local path is
                // added right away without waiting for the upload.
                ImageUploadTask imageUploadTask = new ImageUploadTask(fileGallery);
                new Thread(imageUploadTask, "窗口一").start();
                ChatSession session = ChatbotSdk.getInstance().getUserInfo();
                Map<String, String> message = new HashMap<>();
                message.put("imgFlag", "1");
                message.put("msg", "file://" + fileGallery.getAbsolutePath());
                //隐藏键盘
                ChatUtils.hideKeyboard(activity);
                // With no chat fragment registered, the upload still starts but no message is
                // added.
                ChatFragment chatFragment = ActivityHolder.getChatFragment();
                // The fragment gets the message in agent or normal mode.
                if (chatFragment != null){
                    if (chatFragment.isAgentMode()){
                        chatFragment.addAgentMessage(session.getPlayerName(), session.getAvatarUrl(), message, 0);
                    }else {
                        chatFragment.addMessage(session.getPlayerName(), session.getAvatarUrl(), message, 0);
                    }
                }
            }
        }
    }

    /**
     * Picks one divisor for both sides against a 2000x2000 bound by rounding each ratio and taking
     * the larger. For 6000x3000, round(3.0) = 3 and round(1.5) = 2, so the result is 3; the
     * decoder may then round this down to a power of two, 2. Images within the bound keep 1.
     * Rounding also yields 1 for sides up to 2999, so 2900 wide gives round(1.45) = 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options) {
        int targetHeight = 2000;
        int targetWidth = 2000;
        int height = options.outHeight;
        int width = options.outWidth;
        //inSampleSize 为缩放的比例，1表示原图
        int inSampleSize = 1;
        if (height > targetHeight || width > targetWidth) {
            // 按照宽高中的比例大的一方进行缩放
            int widthRatio = Math.round(width * 1.0f / targetWidth);//求出宽的缩放值
            int heightRatio = Math.round(height * 1.0f / targetHeight);//求出高的缩放值
            inSampleSize = Math.max(widthRatio, heightRatio);
        }
        return inSampleSize;
    }

    // 将 Uri 解析为本地文件路径
    private static String getFilePathFromUri(Activity activity, Uri uri) {
        // Returns null for a null activity or Uri, and for any Uri that matches none of the
        // branches below. handlePickedImage treats null as an unusable image.
        if (activity == null||uri==null) {
            return null;
        }
        String uriPath = null;
        // Document Uris on API 19 and above are resolved by provider authority. Other content Uris
        // query their DATA column directly, and file Uris give their own path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(activity, uri)) {
            if (isExternalStorageUri(uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                // A document id has the form type:rest. With no colon, split[1] throws, and
                // handlePickedImage's catch shows the toast.
                String[] split = documentId.split(":");
                String type = split[0];
                // Only the "primary" volume is mapped, and it is joined to the external storage
                // root; other volumes give null.
                if ("primary".equalsIgnoreCase(type)) {
                    uriPath = Environment.getExternalStorageDirectory() + "/"+ split[1];
                }

            } else if (isDownloadsUri(uri)) {

                // The downloads document id is parsed as a number and appended to the public
                // downloads Uri. A non-numeric id throws NumberFormatException, which also ends in
                // the toast.
                String documentId = DocumentsContract.getDocumentId(uri);
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));

                uriPath = queryDataPath(activity, contentUri, null, null);
            } else if (isMediaUri(uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                String[] split = documentId.split(":");
                String type = split[0];
                Uri contentUri = null;

                // Each media type maps to its MediaStore table, and the row is selected by _ID
                // equal to the part after the colon. Any other type leaves contentUri null.
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                String whereExpression = MediaStore.Images.Media._ID + "=?";
                String[] whereArguments = new String[]{split[1]};

                uriPath = queryDataPath(activity, contentUri, whereExpression, whereArguments);
            }
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {

            // For this photos provider the last path segment is taken as the path, with no query.
            if (isGooglePhotosUri(uri)) {
                uriPath = uri.getLastPathSegment();
            } else {
                uriPath = queryDataPath(activity, uri, null, null);
            }

        } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            uriPath = uri.getPath();
        }
        return uriPath;
    }

    /**
     * Reads the DATA column of the first matching row. No cursor, no rows or any exception gives
     * null, and the cursor is closed in every case.
     */
    private static String queryDataPath(Context context, Uri uri, String whereExpression, String[] whereArguments) {
        Cursor cursor = null;
        String filePathColumn = MediaStore.Images.Media.DATA;
        String filePath = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{filePathColumn}, whereExpression, whereArguments, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(filePathColumn);
                filePath = cursor.getString(index);
                return filePath;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The authority checks identify the system document providers by their fixed authority
     * strings.
     */
    private static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsUri(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaUri(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }
}
