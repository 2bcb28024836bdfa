/*
 * Fills ImageViews with avatars and scene cover images, mostly through Glide. An avatar string is
 * first parsed as an integer and turned into a drawable id by getAvatarResId; a string that does
 * not parse is passed to Glide as its load model instead. isAnimatedAvatar sends a few ids down
 * Glide's GIF path, and getRoundedOptions supplies one shared center-crop plus rounded-corner
 * transform to the rounded loaders. A cover comes from the scene's bundled resource or, for a
 * scene named custom, from getImagem. loadCoverImage can draw a flipped, fading reflection under
 * it.
 */
package com.talretia.amsn.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import app.util.Helpers;
import android.view.Display;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.R;

import app.util.AppUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.entity.Scene;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public abstract class ImageUtils {
    /**
     * Created lazily by getRoundedOptions, then reused by every rounded request.
     */
    public static MultiTransformation roundedTransform;

    public static RequestOptions getRoundedOptions() {
        if (roundedTransform == null) {
            // CenterCrop runs first, then corners of radius 10 with margin 0 are rounded on all
            // four sides of the cropped bitmap.
            roundedTransform = new MultiTransformation<>(
                    new CenterCrop(),
                    new RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.ALL)
            );
        }
        return RequestOptions.bitmapTransform(roundedTransform);
    }

    public static int getAvatarResId(Context context, int avatar) {
        // Avatar 0 skips the name lookup. Any other number is resolved by name among this
        // package's drawables, and getIdentifier returns 0 when no drawable has that name.
        if (avatar == 0) {
            return R.drawable.boneco;
        }
        return context.getResources().getIdentifier(AppUtils.getResourceName("av", avatar), "drawable", context.getPackageName());
    }

    /**
     * Numeric avatars become a resource id: animated ids go through Glide as a GIF, and static ids
     * are set on the view directly with no rounding. A string that makes parseInt throw is loaded
     * by Glide as-is, center-cropped, with boneco as both placeholder and error image.
     */
    public static void loadCircleAvatar(Context context, CircleImageView target, String avatar) {
        try {
            int resId = getAvatarResId(context, Integer.parseInt(avatar));
            if (isAnimatedAvatar(resId)) {
                Glide.with(context).asGif()
                        .error(R.drawable.boneco)
                        .load(resId)
                        .into(target);
            } else {
                target.setImageResource(resId);
            }
        } catch (NumberFormatException ne) {
            Glide.with(context).load(avatar)
                    .centerCrop()
                    .placeholder(R.drawable.boneco)
                    .error(R.drawable.boneco)
                    .into(target);
        }
    }

    /**
     * Loads the avatar like loadAvatar, but every path uses DiskCacheStrategy.ALL and a
     * placeholder, and afterwards the status is shown through the view's background and alpha.
     */
    public static void loadAvatarWithStatus(Context context, ImageView target, String avatar, int status) {
        try {
            int resId = getAvatarResId(context, Integer.parseInt(avatar));
            if (isAnimatedAvatar(resId)) {
                Glide.with(context).asGif()
                        .load(resId)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.boneco)
                        .error(R.drawable.boneco)
                        .apply(getRoundedOptions())
                        .into(target);
            } else {
                Glide.with(context).load(resId)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.boneco)
                        .error(R.drawable.boneco)
                        .apply(getRoundedOptions())
                        .into(target);
            }
        } catch (NumberFormatException ne) {
            Glide.with(context).load(avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(getRoundedOptions())
                    .placeholder(R.drawable.boneco)
                    .error(R.drawable.boneco)
                    .into(target);
        }

        // Statuses 0, 1 and 2 set their own background at full opacity, and 3 sets av_offline and
        // dims the whole view to 0.3. Any other value changes neither background nor alpha, so the
        // view keeps whatever an earlier call set.
        switch (status) {
            case 0:
                target.setBackgroundResource(R.drawable.av_online);
                target.setAlpha(1.0F);
                break;
            case 1:
                target.setBackgroundResource(R.drawable.av_ocupado);
                target.setAlpha(1.0F);
                break;
            case 2:
                target.setBackgroundResource(R.drawable.av_ausente);
                target.setAlpha(1.0F);
                break;
            case 3:
                target.setBackgroundResource(R.drawable.av_offline);
                target.setAlpha(0.3F);
                break;
        }
    }

    /**
     * Rounded avatar without status. Unlike loadAvatarWithStatus, the resource paths set no
     * placeholder and no disk cache strategy; only the non-numeric path adds both.
     */
    public static void loadAvatar(Context context, ImageView target, String avatar) {
        try {
            int resId = getAvatarResId(context, Integer.parseInt(avatar));
            if (isAnimatedAvatar(resId)) {
                Glide.with(context).asGif()
                        .apply(getRoundedOptions())
                        .error(R.drawable.boneco)
                        .load(resId)
                        .into(target);
            } else {
                Glide.with(context)
                        .load(resId)
                        .error(R.drawable.boneco)
                        .apply(getRoundedOptions())
                        .into(target);
            }

        } catch (NumberFormatException ne) {
            Glide.with(context).load(avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(getRoundedOptions())
                    .placeholder(R.drawable.boneco)
                    .error(R.drawable.boneco)
                    .into(target);
        }
    }

    public static void loadCoverImage(Activity activity, ImageView imageView, Scene scene, boolean usarEfeito) {
        // Dimming is chosen per call and reset to full opacity otherwise, so a reused view never
        // stays dimmed by mistake.
        if (App.shouldDimImages(activity)) {
            imageView.setAlpha(0.3f);
        } else {
            imageView.setAlpha(1f);
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Target width is the default display's full width in pixels.
        int width = point.x;
        float density = activity.getResources().getDisplayMetrics().density;
        // 100 dp converted to pixels and rounded by adding 0.5 before truncating. At density 2.75
        // this is (int) (275 + 0.5) = 275.
        int height = (int) ((100 * density) + 0.5f);
        // Only a scene named "custom" that also passes hasText loads getImagem. Every other scene uses
        // its bundled resource.
        if (Helpers.Common.hasText(scene.getName()) && scene.getName().equals("custom")) {
            // Glide decodes a bitmap already scaled and center-cropped to the screen width by 100
            // dp, so the reflection below works on that smaller bitmap.
            Glide.with(activity).asBitmap().load(scene.getImagem())
                    .apply(new RequestOptions().override(width, height))
                    .centerCrop()
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false leaves the failure to Glide's usual handling of the
                            // target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // The bitmap is set first and then read back from the view's
                            // BitmapDrawable, so the reflection is built from the same pixels the
                            // view shows.
                            activity.runOnUiThread(() -> {
                                imageView.setImageBitmap(resource);
                                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                if (usarEfeito) {
                                    int width = bitmap.getWidth();
                                    int height = bitmap.getHeight();

                                    Matrix matrix = new Matrix();

                                    // The vertical flip applies to the bottom half copied next.
                                    // Example: a 600x200 bitmap gives a 600x100 upside-down strip,
                                    // drawn on a 600x300 canvas below a 4-row band at rows 200 to
                                    // 204, starting at row 204.
                                    matrix.preScale(1.0f, -1.0f);
                                    Bitmap reflectionImage = Bitmap.createBitmap(bitmap, 0, height / 2, width,
                                            height / 2, matrix, false);

                                    Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
                                            (height + height / 2), Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitmapWithReflection);
                                    canvas.drawBitmap(bitmap, 0, 0, null);
                                    Paint defaultPaint = new Paint();
                                    canvas.drawRect(0, height, width, height + 4, defaultPaint);

                                    canvas.drawBitmap(reflectionImage, 0, height + 4, null);

                                    Paint paint = new Paint();
                                    // Alpha runs from 0x70 at the top of the band to 0 at the
                                    // canvas bottom. With DST_IN, the pixels already drawn keep
                                    // only that alpha, so the band and reflection fade out while
                                    // the original image above is left untouched.
                                    LinearGradient shader = new LinearGradient(0, bitmap.getHeight(), 0,
                                            bitmapWithReflection.getHeight() + 4, 0x70ffffff, 0x00ffffff,
                                            Shader.TileMode.CLAMP);
                                    paint.setShader(shader);
                                    // Set the Transfer mode to be porter duff and destination in
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                    // Draw a rectangle using the paint with our linear gradient
                                    canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + 4, paint);

                                    bitmap = bitmapWithReflection;

                                }
                                // CENTER_CROP is set because the result is half again as tall as
                                // the loaded bitmap.
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageView.setImageBitmap(bitmap);

                            });

                            // Returning true marks the resource as handled, so Glide does not put
                            // its own unreflected bitmap into the view over the one set above.
                            return true;
                        }
                    })
                    .into(imageView);
        } else {
            // Bundled scenes are decoded at full resource size with no target size, and the same
            // reflection steps run synchronously on the calling thread.
            if (usarEfeito) {
                int resId = scene.getResourceImage();
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);

                // The screen-based width and height are replaced by the bitmap's own size, which
                // the reflection sizes depend on.
                width = bitmap.getWidth();
                height = bitmap.getHeight();

                Matrix matrix = new Matrix();

                matrix.preScale(1.0f, -1.0f);
                Bitmap reflectionImage = Bitmap.createBitmap(bitmap, 0, height / 2, width, height / 2,
                        matrix, false);

                Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height / 2),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmapWithReflection);
                canvas.drawBitmap(bitmap, 0, 0, null);
                Paint defaultPaint = new Paint();
                canvas.drawRect(0, height, width, height + 4, defaultPaint);

                canvas.drawBitmap(reflectionImage, 0, height + 4, null);

                Paint paint = new Paint();
                LinearGradient shader = new LinearGradient(0, bitmap.getHeight(), 0,
                        bitmapWithReflection.getHeight() + 4, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                // Set the Transfer mode to be porter duff and destination in
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                // Draw a rectangle using the paint with our linear gradient
                canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + 4, paint);

                // Unlike the custom path, the scale type is left as the view already has it.
                imageView.setImageBitmap(bitmapWithReflection);

            } else {
                imageView.setImageResource(scene.getResourceImage());
            }
        }
    }

    /**
     * A null scene, or one whose name fails hasText, is replaced by the default cover.
     */
    public static void setCoverImage(@NonNull ImageView imageView, Scene scene) {
        // Because of this fallback, the name always passes hasText below, so only the equals check
        // decides between the custom and resource paths.
        if (scene == null || !Helpers.Common.hasText(scene.getName())) {
            scene = new Scene(Scene.getDefaultCover());
        }
        // Checked after the fallback and before App.shouldDimImages and Glide use the context.
        if (imageView.getContext() == null) return;
        imageView.setAlpha(App.shouldDimImages(imageView.getContext()) ? 0.3F : 1F);

        if (scene.getName().equals("custom")) {
            // Glide is bound to the view here, and the testeste drawable is shown if getImagem
            // fails to load.
            Glide.with(imageView)
                    .load(scene.getImagem())
                    .centerCrop()
                    .error(R.drawable.testeste)
                    .into(imageView);
        } else {
            imageView.setImageResource(scene.getResourceImage());
        }
    }

    public static List<Integer> getAvatarResIds() {
        // Index i holds avi for i from 1 to 40, and index 0 holds boneco, the same drawable
        // getAvatarResId returns for 0; 41 entries in all.
        List<Integer> avatars = new ArrayList<>();
        avatars.add(R.drawable.boneco);
        avatars.add(R.drawable.av1);
        avatars.add(R.drawable.av2);
        avatars.add(R.drawable.av3);
        avatars.add(R.drawable.av4);
        avatars.add(R.drawable.av5);
        avatars.add(R.drawable.av6);
        avatars.add(R.drawable.av7);
        avatars.add(R.drawable.av8);
        avatars.add(R.drawable.av9);
        avatars.add(R.drawable.av10);
        avatars.add(R.drawable.av11);
        avatars.add(R.drawable.av12);
        avatars.add(R.drawable.av13);
        avatars.add(R.drawable.av14);
        avatars.add(R.drawable.av15);
        avatars.add(R.drawable.av16);
        avatars.add(R.drawable.av17);
        avatars.add(R.drawable.av18);
        avatars.add(R.drawable.av19);
        avatars.add(R.drawable.av20);
        avatars.add(R.drawable.av21);
        avatars.add(R.drawable.av22);
        avatars.add(R.drawable.av23);
        avatars.add(R.drawable.av24);
        avatars.add(R.drawable.av25);
        avatars.add(R.drawable.av26);
        avatars.add(R.drawable.av27);
        avatars.add(R.drawable.av28);
        avatars.add(R.drawable.av29);
        avatars.add(R.drawable.av30);
        avatars.add(R.drawable.av31);
        avatars.add(R.drawable.av32);
        avatars.add(R.drawable.av33);
        avatars.add(R.drawable.av34);
        avatars.add(R.drawable.av35);
        avatars.add(R.drawable.av36);
        avatars.add(R.drawable.av37);
        avatars.add(R.drawable.av38);
        avatars.add(R.drawable.av39);
        avatars.add(R.drawable.av40);
        return avatars;
    }

    public static boolean isAnimatedAvatar(int resId) {
        // Eight ids count as animated; every other id, including 0 from a failed lookup, takes the
        // static path in the loaders.
        return resId == R.drawable.av22
                || R.drawable.av28 == resId
                || resId == R.drawable.av29
                || R.drawable.av30 == resId
                || resId == R.drawable.av31
                || R.drawable.av37 == resId
                || resId == R.drawable.av38
                || resId == R.drawable.av39;
    }

}
