package app.model;

/**
 * A data source. name is also its push topic id.
 */
public class PushSource {
    public String name;
    public String description;
    public String title;
    public String folder;
    public String fileName;

    public PushSource(String name, String description, String title, String folder, String fileName) {
        this.name = name;
        this.description = description;
        this.title = title;
        this.folder = folder;
        this.fileName = fileName;
    }
}
