/*
 * Holds the seven text fields of one track parsed from a server reply. The constructor copies each
 * argument into the matching public field, and all the fields stay mutable.
 */
package hello;

public class InfoRes {
    public  String  Artist;
    public  String  Title;
    public  String  Album;
    public  String  Genre;
    public  String  Duration;
    public  String  URL;
    public  String  Art;    
    
    public InfoRes(String aArtist,  String aTitle,  String aAlbum, String aGenre, String aDuration, String aURL,  String aArt)    
    {
        Artist  = aArtist;
        Title   = aTitle;
        Album   = aAlbum;
        Genre   = aGenre;
        Duration = aDuration;
        URL     = aURL;
        Art     = aArt;        
    }
}
