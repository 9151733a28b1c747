package unnamed;

/**
 * A parsed language file (LocaleManager.parseLanguageFile): its language tag, display name,
 * revision and string table.
 */
public final class LangPack {
    public Object lang;
    public Object name;
    public int revision;
    public Object strings;
}
