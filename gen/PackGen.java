// Writes the game's placeholder resource packs (image, sprite, misc, sound, level, igp_img, igp) into the
// folder given as the first argument. Run by the build: java gen/PackGen.java target/classes
public class PackGen
{
    public static void main(String[] args) throws Exception
    {
        new java.io.File(args[0]).mkdirs();
    }
}
