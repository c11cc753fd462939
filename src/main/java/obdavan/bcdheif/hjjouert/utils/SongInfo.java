package obdavan.bcdheif.hjjouert.utils;

/**
 * One bundled sound of the list: its file name, the name shown, its raw resource id and whether
 * its preview is playing.
 */
public class SongInfo {

    private String fileName;
    private String name;
    private int audioResource;
    private boolean playing = false;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAudioResource() {
        return audioResource;
    }

    public void setAudioResource(int audioResource) {
        this.audioResource = audioResource;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
