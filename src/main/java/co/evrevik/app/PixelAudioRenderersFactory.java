package co.evrevik.app;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;

/**
 * Audio renderer arrangement for the player.
 *
 * Priority:
 *  1. MediaCodec  — the device's platform decoders.
 *  2. FFmpeg      — software fallback for formats the MediaCodec renderer does not take.
 */
public class PixelAudioRenderersFactory extends DefaultRenderersFactory {

    public PixelAudioRenderersFactory(Context context) {
        super(context);
        // Let the platform fall back to a secondary decoder if the primary rejects the stream.
        setEnableDecoderFallback(true);
        // Enable extension renderers (FFmpeg) alongside the platform renderers.
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_ON);
    }

    /**
     * Dolby formats (AC-3, E-AC-3, E-AC-3 JOC) are reported as unsupported by the MediaCodec
     * renderer unless the audio sink accepts them, so the FFmpeg renderer can handle them instead.
     */
    @Override
    protected void buildAudioRenderers(
            Context context,
            int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector,
            boolean enableDecoderFallback,
            AudioSink audioSink,
            Handler eventHandler,
            AudioRendererEventListener eventListener,
            ArrayList<Renderer> out) {
        // Renderer order is priority: the MediaCodec renderer is listed first and wins when it
        // reports support.
        out.add(new MediaCodecAudioRenderer(
                context, getCodecAdapterFactory(), mediaCodecSelector, enableDecoderFallback,
                eventHandler, eventListener, audioSink) {
            @Override
            protected int supportsFormat(MediaCodecSelector selector, Format format)
                    throws MediaCodecUtil.DecoderQueryException {
                // Dolby audio the sink cannot accept is declined here, so the later FFmpeg
                // renderer is used instead of a platform decoder.
                if (isDolby(format.sampleMimeType) && !audioSink.supportsFormat(format)) {
                    return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
                }
                return super.supportsFormat(selector, format);
            }
        });
        // extensionRendererMode is not checked here. The FFmpeg renderer is always added, and it
        // is last, so it only takes formats the MediaCodec renderer declines.
        out.add(new FfmpegAudioRenderer(eventHandler, eventListener, audioSink));
    }

    /**
     * A null MIME type is not Dolby.
     */
    static boolean isDolby(String mime) {
        return MimeTypes.AUDIO_AC3.equals(mime)
                || MimeTypes.AUDIO_E_AC3.equals(mime)
                || MimeTypes.AUDIO_E_AC3_JOC.equals(mime);
    }
}
