/*
 * Passes each render through an optional callback, then hands the superclass render the callback's
 * frame count, or the full request when no callback is set.
 */
package com.garretra.songstudio;

public class AudioNodeStub extends AudioNode {
	RenderCallback callback;

	public AudioNodeStub() {
        super();
        
        setType(AudioNodeType.AudioNodeType_Stub);
        
        defaultInit();
    }
	
	@Override
	public void setRenderCallback(int bus, RenderCallback callback) {
		this.callback = callback;
	}

	public int render(byte[] outputData, int frames) {
		int ret = frames;
		
		if (callback != null) {
			ret = callback.renderCallback(0, outputData, frames);
		}
		
		return super.render(outputData, ret);
	}
}
