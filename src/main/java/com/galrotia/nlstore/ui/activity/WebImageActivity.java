/*
 * Full-screen image viewer. Picasso loads a remote image, and the user pans with one finger and
 * pinch-zooms with two; both move image_layout by calling layout() on it directly. Each
 * ACTION_MOVE is compared with the pointer positions that rememberPointers saved from the previous
 * event in the last_* fields. When the gesture ends, each axis snaps back: the image is centred if
 * it is no bigger than touch_view on that axis, otherwise it is shifted so no gap shows at an
 * edge. After a successful load the backdrop takes the colour of the image's first pixel.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.utils.ImageUtils;
import com.galrotia.nlstore.utils.ViewUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class WebImageActivity extends AppCompatActivity {

    private static final String LOG_TAG = "PRODUCT_IMG_A";
    private static final String IMAGE_URL = "ProductImageActivity_IMAGE_URL";


    private View touch_view;
    private View image_layout;
    private ImageView product_card_img;
    private View back_button;
    private View share_button;

    /**
     * Pointer count and positions from the previous touch event. last_count of 0 means no
     * baseline; UP and CANCEL set it so the next gesture starts fresh. last_x1 and last_y1 change
     * only while two or more pointers are down.
     */
    private int last_count;
    private float last_x0, last_y0, last_x1, last_y1;


    public static void start(Context context, String image_url) {
        context.startActivity(
                new Intent(context, WebImageActivity.class)
                        .putExtra(IMAGE_URL, image_url)
        );
    }

    /**
     * Saves only pointers 0 and 1; any third finger is ignored for both pan and zoom.
     */
    private void rememberPointers(MotionEvent event) {
        last_count = event.getPointerCount();
        last_x0 = event.getX(0);
        last_y0 = event.getY(0);
        if (last_count > 1) {
            last_x1 = event.getX(1);
            last_y1 = event.getY(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String img_url = getIntent().getStringExtra(IMAGE_URL);
        Log.d(LOG_TAG, "img_url = " + img_url);

        setContentView(R.layout.activity_product_image);

        touch_view = findViewById(R.id.touch_view);
        image_layout = findViewById(R.id.image_layout);
        product_card_img = findViewById(R.id.product_card_img);
        back_button = findViewById(R.id.back_button);
        share_button = findViewById(R.id.share_button);

        touch_view.setOnTouchListener((v, event) -> {

            // Bounds are read again on every event, so each branch below offsets from wherever the
            // last layout() call left the views.
            int touch_view_left = touch_view.getLeft();
            int touch_view_top = touch_view.getTop();
            int touch_view_right = touch_view.getRight();
            int touch_view_bottom = touch_view.getBottom();
            int touch_view_width = touch_view.getWidth();
            int touch_view_height = touch_view.getHeight();


            int image_layout_left = image_layout.getLeft();
            int image_layout_top = image_layout.getTop();
            int image_layout_right = image_layout.getRight();
            int image_layout_bottom = image_layout.getBottom();
            int image_layout_width = image_layout.getWidth();
            int image_layout_height = image_layout.getHeight();


            // getAction is not masked, so secondary pointer down and up events carry an index,
            // match no case, and fall through to return true.
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    {

                        // Starts from the current bounds and corrects each axis on its own.
                        int left = image_layout_left;
                        int top = image_layout_top;
                        int right = image_layout_right;
                        int bottom = image_layout_bottom;

                        // If the image is no wider than the viewport, it is centred. For example,
                        // viewport 1080 and image 800 give left 140 and right 940.
                        if (image_layout_width <= touch_view_width) {
                            left = (touch_view_width - image_layout_width)/2;
                            right = touch_view_width - left;
                        } else if (left > touch_view_left || right < touch_view_right) {
                            int dx1 = right - touch_view_width;
                            int dx2;
                            if (left > 0) {
                                dx2 = Math.min(left, dx1);
                            } else {
                                dx2 = Math.max(left, dx1);
                            }
                            left -= dx2;
                            right -= dx2;
                        }

                        // The same snapping rule applied vertically.
                        if (image_layout_height <= touch_view_height) {
                            top = (touch_view_height - image_layout_height)/2;
                            bottom = touch_view_height - top;
                        } else if (top > touch_view_top || bottom < touch_view_bottom) {
                            int dy1 = bottom - touch_view_height;
                            int dy2;
                            if (top > 0) {
                                dy2 = Math.min(top, dy1);
                            } else {
                                dy2 = Math.max(top, dy1);
                            }
                            top -= dy2;
                            bottom -= dy2;
                        }

                        // The image child is kept at the origin and sized to fill the container.
                        // Clearing last_count makes the next ACTION_MOVE only record a baseline.
                        image_layout.layout(left, top, right, bottom);
                        product_card_img.layout(0, 0, right - left, bottom - top);
                        last_count = 0;

                    }
                    return true;

                case MotionEvent.ACTION_MOVE:
                    {
                        int pointerCount = event.getPointerCount();

                        // Deltas compare against the previous event; the first move of a gesture, or
                        // one after the finger count changes, only records a baseline.
                        int last_count_ = last_count;
                        // These copies must be taken before rememberPointers overwrites the
                        // fields.
                        float px0 = last_x0, py0 = last_y0, px1 = last_x1, py1 = last_y1;
                        rememberPointers(event);
                        if (pointerCount != last_count_) return true;

                        if (pointerCount == 1) {
                            int dx, dy;
                            {
                                // Pan delta compares the previous event's position with the current
                                // position of pointer 0, in whole pixels.
                                float x_ = (int) px0;
                                float X = (int) event.getX();
                                dx = (int) (X - x_);
                            } {
                                float y_ = (int) py0;
                                float Y = (int) event.getY();
                                dy = (int) (Y - y_);
                            }

                            // Moves the container by the delta and keeps its size. Because the
                            // baseline is renewed on every event, successive moves add up.
                            image_layout.layout(
                                    image_layout_left + dx,
                                    image_layout_top + dy,
                                    image_layout_right + dx,
                                    image_layout_bottom + dy
                            );
                            product_card_img.layout(0, 0, image_layout.getWidth(), image_layout.getHeight());

                        } else if (pointerCount > 1) {
                            double L_, L;
                            {
                                float x_0, x_1;
                                float y_0, y_1;
                                {
                                    x_0 = (int) px0;
                                    x_1 = (int) px1;
                                    y_0 = (int) py0;
                                    y_1 = (int) py1;
                                }
                                // Finger spread at the previous event and now; the change in spread
                                // drives the zoom.
                                L_ = Math.hypot(x_0 - x_1, y_0 - y_1);
                                float X_0, X_1;
                                float Y_0, Y_1;
                                {
                                    X_0 = (int) event.getX(0);
                                    X_1 = (int) event.getX(1);
                                    Y_0 = (int) event.getY(0);
                                    Y_1 = (int) event.getY(1);
                                }
                                L = Math.hypot(X_0 - X_1, Y_0 - Y_1);
                            }
                            double dL = L - L_;
                            // The cast applies to dL alone, and the rest is integer arithmetic
                            // scaled by the image-to-viewport ratio, so zoom grows faster as the
                            // image gets larger. For example, dL 40, image 2160 and viewport 1080
                            // give dW 80.
                            int dW = (int)dL*image_layout.getWidth()/touch_view.getWidth();

                            // keep the zoomed width within fixed bounds
                            dW = Math.min((5000 - image_layout_width)/2, dW);
                            // Each side moves by dW, so the width changes by 2*dW. At width 4900
                            // the cap is 50, giving at most 5000. At width 700 the floor is -75/2
                            // = -37, since int division truncates, giving 626.
                            dW = Math.max((625 - image_layout_width)/2, dW);

                            // Grows or shrinks by dW on all four sides around the current centre.
                            // The height changes by the same amount as the width, not in
                            // proportion to the image's aspect ratio.
                            image_layout.layout(
                                    image_layout_left - dW,
                                    image_layout_top - dW,
                                    image_layout_right + dW,
                                    image_layout_bottom + dW
                            );
                            product_card_img.layout(0, 0, image_layout.getWidth(), image_layout.getHeight());

                        }  else {
                            v.performClick();
                        }
                    }
                    return true;
            }

            // Other actions, including ACTION_DOWN, are also consumed; that is what makes the view
            // receive the rest of the gesture.
            return true;
        });

        // The error drawable is the same as the placeholder, and onError is empty, so a failed
        // load just leaves the grey placeholder.
        Picasso.get()
                .load(img_url)
                .placeholder(R.drawable.ic_placeholder_grey)
                .error(R.drawable.ic_placeholder_grey)
                .into(product_card_img, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Runs only after a successful load, so on failure the backdrop keeps its
                        // layout colour.
                        int firstPixelColor = ImageUtils.getFirstPixelColor(product_card_img);
                        touch_view.setBackgroundColor(firstPixelColor);
                    }
                    @Override
                    public void onError(Exception e) {}
                });

        back_button.setOnClickListener(view -> finish());

        share_button.setOnClickListener(new ViewUtils.ClickToShareTextListener(this, R.string.share_image_url, img_url));

    }

}
