/*
 * Keeps named Markdown skill documents as .md files in one directory and lists, reads, writes and
 * deletes them. resolveSkillsDir picks that directory once per instance and caches it in skillsDir
 * together with the temporary flag. The choice depends on the scope and, for project scope, on
 * where the scene lives. listSkills, loadSkillContent, saveSkill and deleteSkill each run
 * initialize first, directly or through resolveSkillFile, so the directory exists before any file
 * is touched. Names given to load, save and delete pass through sanitizeSkillName.
 */
package brinetro;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SkillStore
{
    /**
     * Scope values for the constructor: global skills sit beside the application's code location
     * or in the user's home, project skills beside the scene file.
     */
    public static final int SCOPE_GLOBAL = 1;
    public static final int SCOPE_PROJECT = 2;

    /**
     * One skill: its display name, which is the file name without the .md suffix, and the file
     * that holds it.
     */
    public static class SkillRecord
    {
        public String name;
        public File file;
    }

    private final Scene scene;
    private final int scope;
    /**
     * Null until resolveSkillsDir succeeds and never replaced after that, so getSkillsDir returns
     * null until isAvailable, initialize or a file operation has run.
     */
    private File skillsDir;
    /**
     * True only when a project-scope store fell back to the temporary folder because the scene has
     * no directory or name.
     */
    private boolean temporary;

    public SkillStore(Scene scene, int scope)
    {
        this.scene = scene;
        this.scope = scope;
    }

    /**
     * Resolves and caches the directory as a side effect but does not create it.
     */
    public boolean isAvailable()
    {
        return resolveSkillsDir() != null;
    }

    public boolean isTemporary()
    {
        return temporary;
    }

    public int getScope()
    {
        return scope;
    }

    public File getSkillsDir()
    {
        return skillsDir;
    }

    public void initialize() throws Exception
    {
        File dir = resolveSkillsDir();

        if (dir == null)
            throw new IllegalStateException("Skills directory is unavailable.");

        // The result of mkdirs is ignored, so this method does not report whether the directory
        // could be created.
        if (!dir.exists())
            dir.mkdirs();
    }

    public List<SkillRecord> listSkills() throws Exception
    {
        initialize();

        List<SkillRecord> records = new ArrayList<SkillRecord>();
        // The suffix test ignores case, so "Intro.MD" is listed too; listFiles returns null when
        // the path cannot be listed, which yields an empty list.
        File[] files = skillsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".md"));

        if (files == null)
            return records;

        for (File file : files)
        {
            SkillRecord record = new SkillRecord();

            record.file = file;

            String fileName = file.getName();

            // Drops the last three characters, the suffix the filter matched: "Intro.MD" becomes
            // "Intro".
            record.name = fileName.substring(0, fileName.length() - 3);

            records.add(record);
        }

        Collections.sort(records, Comparator.comparing(record -> record.name.toLowerCase()));

        return records;
    }

    public String loadSkillContent(String name) throws Exception
    {
        File file = resolveSkillFile(name);

        // A missing skill reads as an empty string rather than an error.
        if (!file.exists())
            return "";

        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    public SkillRecord saveSkill(String name, String content) throws Exception
    {
        initialize();

        // The returned record carries the sanitized name, so "a/b" is saved and reported as "a_b".
        String trimmedName = sanitizeSkillName(name);

        if (trimmedName.length() == 0)
            throw new IllegalArgumentException("Skill name is required.");

        File file = resolveSkillFile(trimmedName);

        // Files.writeString with no options creates the file or truncates and overwrites an
        // existing one; null content writes an empty file.
        Files.writeString(file.toPath(), content == null ? "" : content, StandardCharsets.UTF_8);

        SkillRecord record = new SkillRecord();

        record.name = trimmedName;
        record.file = file;

        return record;
    }

    public void deleteSkill(String name) throws Exception
    {
        File file = resolveSkillFile(name);

        // Deleting a skill that does not exist does nothing.
        if (file.exists())
            Files.delete(file.toPath());
    }

    private File resolveSkillFile(String name) throws Exception
    {
        initialize();

        return new File(skillsDir, sanitizeSkillName(name) + ".md");
    }

    private File resolveSkillsDir()
    {
        // The first result is cached, so later changes to the scene's name or directory do not
        // move the store.
        if (skillsDir != null)
            return skillsDir;

        if (scope == SCOPE_GLOBAL)
        {
            // If this is null nothing is cached, and the next call tries again.
            skillsDir = resolveGlobalSkillsDir();
            temporary = false;
            return skillsDir;
        }

        // Without a scene directory or a non-blank name there is no folder to sit beside, so
        // project skills go to one shared folder under java.io.tmpdir.
        if (scene == null || scene.getDirectory() == null || scene.getName() == null || scene.getName().trim().length() <= 0)
        {
            String tempRoot = System.getProperty("java.io.tmpdir");
            // Returning null here leaves skillsDir unset, so isAvailable reports false.
            if (tempRoot == null || tempRoot.trim().length() == 0)
                return null;

            File tempDir = new File(new File(tempRoot, "BrineTroSkills"), "unsaved-scene-project");
            skillsDir = tempDir;
            temporary = true;
            return skillsDir;
        }

        String name = scene.getName();
        int dot = name.lastIndexOf('.');
        // Strips only the last extension, and only when the dot is not the first character:
        // "house.aoi" gives "house", "a.b.aoi" gives "a.b", ".aoi" stays ".aoi".
        String baseName = dot > 0 ? name.substring(0, dot) : name;

        File sceneFolder = new File(scene.getDirectory(), baseName);
        skillsDir = new File(sceneFolder, "skills");
        temporary = false;
        return skillsDir;
    }

    private File resolveGlobalSkillsDir()
    {
        try
        {
            // The code source is the jar file or classes directory this class was loaded from.
            URL location = SkillStore.class.getProtectionDomain().getCodeSource().getLocation();
            if (location != null)
            {
                File file = new File(location.toURI());
                // A jar's skills folder sits next to the jar; a classes directory is used as it
                // is.
                File base = file.isDirectory() ? file : file.getParentFile();
                if (base != null)
                {
                    // Classes loaded from a directory named build put skills one level up:
                    // /app/build gives /app/skills.
                    if ("build".equals(base.getName()) && base.getParentFile() != null)
                        return new File(base.getParentFile(), "skills");

                    return new File(base, "skills");
                }
            }
        }
        catch (Exception e)
        {
        }

        // A null code source or a location that is not a file URI throws above and lands here,
        // falling back to ~/.brinetro/skills.
        String userHome = System.getProperty("user.home");
        if (userHome != null && userHome.trim().length() > 0)
            return new File(new File(userHome, ".brinetro"), "skills");

        return null;
    }

    /**
     * Trims, replaces each run of backslash, slash, colon, asterisk, question mark, double quote,
     * less-than, greater-than or bar with one underscore, collapses whitespace runs to one space,
     * drops trailing dots and trims again: "  a/b:: c.. " becomes "a_b_ c".
     */
    private String sanitizeSkillName(String name)
    {
        String value = name == null ? "" : name.trim();

        value = value.replaceAll("[\\\\/:*?\"<>|]+", "_");
        value = value.replaceAll("\\s+", " ");

        while (value.endsWith("."))
            value = value.substring(0, value.length() - 1);

        return value.trim();
    }
}
