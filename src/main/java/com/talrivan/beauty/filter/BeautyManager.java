/*
 * Keeps one process-wide set of beauty and reshape values and pushes each change to the current
 * video filter as a JSON string. setupWithContext must run first. It stores the context and
 * creates the filter factory, which it also registers with ZegoLiveRoomPlugin as the external
 * video filter factory; every later call dereferences that factory. Each setter stores its value
 * in a field and then, if the factory currently has a filter, sends a single-key update through
 * setParam. While no filter exists the value is only kept, and refreshBeautyParams can resend all
 * fifteen later.
 */
package com.talrivan.beauty.filter;

import android.content.Context;
import android.util.Log;

import com.zego.zegoliveroomplugin.ZegoLiveRoomPlugin;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BeautyManager {
    private BeautyManager() { }
    /**
     * volatile makes the instance published inside the synchronized block visible, fully
     * constructed, to threads that read it without locking.
     */
    private static volatile BeautyManager INSTANCE = null;

    public static BeautyManager getInstance() {
        // The unlocked check avoids synchronizing once the instance exists. The second check
        // inside the lock stops two threads that both saw null from creating two managers.
        if (INSTANCE == null) {
            synchronized (BeautyManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BeautyManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Set by setupWithContext, which must run before any method that asks this factory for its
     * filter.
     */
    VideoFilterFactory mVideoFilterFactory;

    /**
     * Last value set for each setting. These fields persist across filter instances and are what
     * refreshBeautyParams resends.
     */
    float mNEBase = 0;
    float mNESmooth = 0;
    float mNeWhite = 0;
    float mNEPink = 0;
    float mNERedden = 0;

    float faceThin = 0f;
    float eyeEnLarge = 0f;
    float foreHead = 0f;
    float noseThin = 0f;
    /**
     * Mouth and chin default to 0.5 rather than 0, the same values resetBeautyParams restores.
     */
    float mouth = 0.5f;
    float faceLittle = 0f;
    float chin = 0.5f;
    float faceNarrow = 0f;
    float cheek = 0f;
    float jaw = 0f;
    boolean _isEnableSticker = true;
    boolean _isEnableReshape = true;

    private Context _appContext = null;

    public void setupWithContext(Context context){
        _appContext = context;
        // Each call builds a new factory and replaces the previous one, both here and in the
        // plugin registration. Later updates reach only filters from the new factory.
        mVideoFilterFactory = new VideoFilterFactory(context);
        setZegoVideoFilterFactory(mVideoFilterFactory);
    }

    /// 设置外部滤镜
    private void setZegoVideoFilterFactory(VideoFilterFactory videoFilterFactory) {
        ZegoLiveRoomPlugin.setExternalVideoFilterFactory(videoFilterFactory);
    }

    /// 刷新美颜参数
    void refreshBeautyParams() {
        // Each setter sends its own update, so a refresh makes fifteen applyParams calls, each
        // carrying one key beside the shared paths. With no filter, it only rewrites the fields
        // with their own values.
        setBeautyBase(mNEBase);
        setBeautySmooth(mNESmooth);
        setBeautyWhite(mNeWhite);
        setBeautyPink(mNEPink);
        setBeautyRedden(mNERedden);

        setReshapeFaceThin(faceThin);
        setReshapeEyeEnlarge(eyeEnLarge);
        setReshapeForeHead(foreHead);
        setReshapeNoseThin(noseThin);
        setReshapeMouth(mouth);
        setReshapeFaceLittle(faceLittle);
        setReshapeChin(chin);
        setReshapeFaceNarrow(faceNarrow);
        setReshapeCheek(cheek);
        setReshapeJaw(jaw);
    }

    /// 设置某项美颜参数
    private void setParam(String key, float value) {
        // When getFilter returns null the update is skipped, and the value survives only in the
        // field the caller already set.
        VideoFilterGLTex2D filter = mVideoFilterFactory.getFilter();
        if (filter != null) {
            try {
                String resourcePath = VideoFilterGLTex2D.getResourcePath(_appContext);
                JSONObject params = new JSONObject();
                // resource_path, temp_path and white_path go with every update. temp_path reuses
                // the resource directory, and white_path points at face_white.png inside it.
                params.put("resource_path", resourcePath);
                params.put("temp_path", resourcePath);
                params.put("white_path", resourcePath + File.separator + "face_white.png");

                // The float is widened to double. For example, setBeautySmooth(0.6f) adds
                // "beauty_smooth" of about 0.6000000238 next to the three paths.
                params.put(key, value);
                // Every beauty and reshape update uses code 4003 with the flag set to true,
                // whatever the reshape switch says.
                filter.applyParams(4003, true, params.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /// 重置美颜参数为默认值
    public void resetBeautyParams() {
        mNEBase = 0;
        mNESmooth = 0;
        mNeWhite = 0;
        mNEPink = 0;
        mNERedden = 0;

        faceThin = 0f;
        eyeEnLarge = 0f;
        foreHead = 0f;
        noseThin = 0f;
        mouth = 0.5f;
        faceLittle = 0f;
        chin = 0.5f;
        faceNarrow = 0f;
        cheek = 0f;
        jaw = 0f;

        // Pushes the restored defaults to the filter. Assigning the fields alone would not send
        // the reset anywhere.
        refreshBeautyParams();
    }

    /// 启用/禁用面部重塑
    public BeautyManager enableReshape(boolean enable) {
        // The flag is stored even when there is no filter, and isEnableReshape reports it.
        // refreshBeautyParams does not resend it.
        _isEnableReshape = enable;
        VideoFilterGLTex2D filter = mVideoFilterFactory.getFilter();
        if (filter != null) {
            try {
                String resourcePath = VideoFilterGLTex2D.getResourcePath(_appContext);
                JSONObject params = new JSONObject();
                params.put("resource_path", resourcePath);
                params.put("temp_path", resourcePath);
                params.put("white_path", resourcePath + File.separator + "face_white.png");

                // The switch is sent twice: as reshape_enable 1 or 0 in the JSON, and as the
                // boolean argument of applyParams.
                params.put("reshape_enable", _isEnableReshape ? 1 : 0);
                filter.applyParams(4003, _isEnableReshape, params.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return this;
    }

    // 判断是否启用面部重塑（Reshape）
    public boolean isEnableReshape() {
        return _isEnableReshape;
    }

    /// 加载滤镜
    public BeautyManager loadFilter(String filterPathString) {
        VideoFilterGLTex2D filter = mVideoFilterFactory.getFilter();
        if (filter != null) {
            try {
                String resourcePath = VideoFilterGLTex2D.getResourcePath(_appContext);
                // Logs the resource path at error level under the tag CV on every call that finds
                // a filter.
                Log.e("CV", resourcePath);
                JSONObject newObj = new JSONObject();
                newObj.put("resource_path", resourcePath);
                newObj.put("temp_path", resourcePath);
                newObj.put("white_path", resourcePath + File.separator + "face_white.png");
                // Null and empty paths take the same branch. No filter_path is sent and
                // beauty_filter is forced to 0.0, while the stored mNEBase is left unchanged.
                if (filterPathString != null && !filterPathString.isEmpty()) {
                    newObj.put("filter_path", filterPathString);
                    // With a filter path, the current base strength is sent along, so the base
                    // setting chosen earlier is reapplied with the new filter.
                    newObj.put("beauty_filter", mNEBase);
                } else {
                    newObj.put("beauty_filter", 0.0);
                }

                filter.applyParams(4003, true, newObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return this;
    }

    /**
     * Holds the JSON text of the last sticker sent, not the raw path. It is null before any
     * sticker has been sent and after a clearing call.
     */
    String _lastStickerPath = null;
    /// 加载贴纸
    public BeautyManager loadSticker(String stickerFilePath) {
        VideoFilterGLTex2D filter = mVideoFilterFactory.getFilter();
        if (filter != null) {
            if (stickerFilePath != null && !stickerFilePath.isEmpty()) {
                try {
                    JSONObject pathObj = new JSONObject();
                    pathObj.put("path", stickerFilePath);
                    // For example, the path sticker.zip is stored and sent as
                    // {"path":"sticker.zip"}.
                    _lastStickerPath = pathObj.toString();
                    filter.applyParams(5003, true, _lastStickerPath);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null or empty path resends the previous sticker JSON under 5003, or an empty
                // string if none was stored, and then forgets it. A second such call therefore
                // sends an empty string.
                filter.applyParams(5003, true, _lastStickerPath == null ? "" : _lastStickerPath);
                _lastStickerPath = null;
            }
        }

        return this;
    }

    /// 设置“基础美颜”参数
    public BeautyManager setBeautyBase(float value) {
        // Every setter follows this shape: store the value first, then push it through setParam,
        // then return this so calls can chain.
        mNEBase = value;
        setParam("beauty_filter", value);
        return this;
    }

    /// 设置“磨皮”参数
    public BeautyManager setBeautySmooth(float value) {
        mNESmooth = value;
        setParam("beauty_smooth", value);
        return this;
    }

    /// 设置“美白”参数
    public BeautyManager setBeautyWhite(float value) {
        mNeWhite = value;
        setParam("beauty_white", value);
        return this;
    }

    /// 设置“粉嫩”参数
    public BeautyManager setBeautyPink(float value) {
        mNEPink = value;
        setParam("beauty_pink", value);
        return this;
    }

    /// 设置“红润”参数
    public BeautyManager setBeautyRedden(float value) {
        mNERedden = value;
        setParam("beauty_redden", value);
        return this;
    }

    /// 设置“瘦脸”参数
    public BeautyManager setReshapeFaceThin(float value) {
        faceThin = value;
        setParam("reshape_facethin", value);
        return this;
    }

    /// 设置“大眼”参数
    public BeautyManager setReshapeEyeEnlarge(float value) {
        eyeEnLarge = value;
        setParam("reshape_eyeenlarge",value);
        return this;
    }

    /// 设置“额头”参数
    public BeautyManager setReshapeForeHead(float value) {
        foreHead = value;
        setParam("reshape_forehead",value);
        return this;
    }

    /// 设置“瘦鼻”参数
    public BeautyManager setReshapeNoseThin(float value) {
        noseThin = value;
        setParam("reshape_nosethin",value);
        return this;
    }
    /// 设置“嘴型”参数
    public BeautyManager setReshapeMouth(float value) {
        mouth = value;
        setParam("reshape_mouth",value);
        return this;
    }
    /// 设置“小脸”参数
    public BeautyManager setReshapeFaceLittle(float value) {
        faceLittle = value;
        setParam("reshape_facelittle",value);
        return this;
    }
    /// 设置“下巴参数”
    public BeautyManager setReshapeChin(float value) {
        chin = value;
        setParam("reshape_chin",value);
        return this;
    }
    /// 设置“窄脸”参数
    public BeautyManager setReshapeFaceNarrow(float value) {
        faceNarrow = value;
        setParam("reshape_facenarrow",value);
        return this;
    }
    /// 设置“脸颊”参数
    public BeautyManager setReshapeCheek(float value) {
        cheek = value;
        setParam("reshape_cheek",value);
        return this;
    }
    /// 设置“下颌角”参数
    public BeautyManager setReshapeJaw(float value) {
        jaw = value;
        setParam("reshape_jaw",value);
        return this;
    }

    /// 获取基础美颜参数集合
    public float[] getFaceBeautyParamArray() {
        // The order here is base, smooth, white, redden, pink, which swaps pink and redden
        // relative to the setter order. Callers must index by this order.
        return new float[] {mNEBase, mNESmooth, mNeWhite, mNERedden, mNEPink};
    }
    /// 获取面部重塑参数集合
    public float[] getFaceReshapeParamArray() {
        // The ten reshape values in setter order, from faceThin to jaw.
        return new float[] {faceThin, eyeEnLarge, foreHead, noseThin, mouth, faceLittle, chin, faceNarrow, cheek, jaw};
    }
}
