/*
 * Lets the app block Flutter's clipboard reads at runtime. hookClipBoard uses reflection to
 * replace the private platform-message handler of the engine's PlatformChannel with a dynamic
 * proxy. The proxy reads the shared static flag on every call, so setClipBordReadable takes effect
 * at once without hooking again. When the flag is false, the proxy answers clipboard reads and
 * has-strings checks itself. Every other call is forwarded to the original handler.
 */
package com.talrivan.cupid.utils;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class HookFlutterClipBordUtil {

    /**
     * Starts false, so once an engine is hooked, Flutter sees an empty clipboard until
     * setClipBordReadable(true) is called.
     */
    private static boolean clipBordReadable = false;

    /**
     * 控制剪切板是否可读
     * @param enable true：可以读     false：不读
     */
    public static void setClipBordReadable(boolean enable){
        clipBordReadable = enable;
        Log.i("剪切板","设置 setClipBordReadable="+clipBordReadable);
    }

    public static boolean getClipBordReadable(){
        return clipBordReadable;
    }

    /**
     * hook Flutter 的剪切板读取，由 clipBordReadable 控制是否可读
     */
    public static void hookClipBoard(FlutterEngine flutterEngine){
        Log.i("剪切板","hookClipBoard clipBordReadable="+clipBordReadable);
        // The proxy wraps whatever handler the field holds at this moment, so this must run after
        // that handler is in place. Hooking the same engine twice nests one proxy in another, and
        // the answers stay the same.
        try {
            //获得 PlatformMessageHandler 接口类
            Class<?> clazz = PlatformChannel.PlatformMessageHandler.class;
            //PlatformChannel 中名为 platformMessageHandler 的 PlatformMessageHandler 字段
            Field field = PlatformChannel.class.getDeclaredField("platformMessageHandler");
            if (field == null){
                return;
            }
            //放开修饰符
            field.setAccessible(true);
            //获得 PlatformChannel  对象
            PlatformChannel platformChannel = flutterEngine.getPlatformChannel();
            //获得 PlatformMessageHandler 对象
            Object value = field.get(platformChannel);
            //创建动态代理对象,将 PlatformMessageHandler 替换为我们自己的 IClipBoardInvocationHandler 对象，完成过程的拦截
            Object proxyInstance = Proxy.newProxyInstance(
                    // 类加载器
                    clazz.getClassLoader(),
                    //代理需要实现的接口
                    new Class[]{clazz},
                    // 这个目标对象的方法调用的实现者
                    new IClipboardInvocationHandler(value));
            //修改 PlatformMessageHandler 增加拦截剪切板的功能
            field.set(platformChannel, proxyInstance);
        } catch (NoSuchFieldException e) {
            // On a missing field or refused access the engine keeps its own handler, so the flag
            // then has no effect on that engine.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static class IClipboardInvocationHandler implements InvocationHandler {
        private Object real;

        public IClipboardInvocationHandler(Object real) {
            this.real = real;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("getClipboardData".equals(method.getName())){
                //控制剪切板是否可读
                if (!getClipBordReadable()){
                    // An empty string stands for an empty clipboard, and the real handler is not
                    // reached, so the device clipboard is not read.
                    return "";
                }
            }else if ("clipboardHasStrings".equals(method.getName())){
                //控制剪切板是否可读
                if (!getClipBordReadable()){
                    // Reporting false tells Flutter there is no text to paste, which matches the
                    // empty data returned above.
                    return false;
                }
            }
            //执行剪切板读取内容
            return method.invoke(real, args);
        }
    }

}
