/*
 * Serves as the application entry point and holds every user-visible string in five languages. The
 * languages are ordered as in languageCodes: English, Danish, German, French, Spanish. startApp
 * builds a single Game on the first call and resumes it on every call, while pause and destroy are
 * forwarded to that Game. Each table is indexed by languageIndex. loadLocalizedStrings copies the
 * selected entries into current-text fields that the rest of the program reads. It must run again
 * after languageIndex changes. It picks up appVersion only if startApp has already run.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
    /**
     * Assigned only on the first startApp call.
     */
    Display display;
    /**
     * Static, and checked for null in startApp, so later startApp calls reuse the same Game
     * instead of building a new one.
     */
    static Game manager;

    /**
     * Overwritten with the MIDlet-Version attribute in startApp. The about text is assembled from
     * it when loadLocalizedStrings runs.
     */
    static String appVersion= " ";

    /**
     * Every per-language table has one entry per code in languageCodes, in the same order. Adding
     * a language means adding an entry to every table, or loadLocalizedStrings will index past the
     * end.
     */
    static final String[] helpTexts =
    {
    "  The aim of the game is to guide Tutenstein through the six levels. The level is complete when all artifacts (manuscripts, stars or pumpkins) are collected.\n\n  Controls - use up/2, down/8, left/4 and right/6 keys to control Tutenstein.\n\n  Options - select sound options, language and mode to play. Choose turbo mode for even more challenging gameplay.\n\n  To pause the game or to exit to the menu use the left soft key.",
    "  Målet med spillet er at guide Tutenstein gennem seks levels i spillet. Hvert level er fuldført når du har samlet alle sagerne (manuskript, stjerner, gräskar).\n\n  Styring - brug op/2, ned/8, venstre/4 eller højre/6 for at styre Tutenstein\n\n  Indstillinger - välg lyd, sprog og svärhedsgrad. Välg turbo for et mere udfordrende gameplay.\n\n  Pause eller exit - brug venstre Soft knap",
    "  Das Ziel des Spiels ist, Tutenstein durch die sechs Niveaus zu führen. Das Niveau ist komplett, wenn alle Kunstprodukte (Manuskripte, Sterne oder Kürbise) gesammelt werden.\n\n  Kontrollen - verwenden Sie Schlüssel up/2, down/8, left/4 und right/6 zur Steuerung Tutenstein.\n\n  Wahlen - auserwählte stichhaltige Wahlen, Sprache und Modus zum Spiel. Wählen Sie Turbo Modus für sogar schwierigeres gameplay.\n\n  Pausieren das Spiel oder zum Menügebrauch die linke frei belegbare Funktionstaste herausnehmen.",
    "  Le but du jeu est de guider Tutenstein par les six niveaux. Le niveau est complet quand tous les objets façonnés (les manuscrits, tient le premier rôle ou des potirons) sont rassemblés.\n\n  Des commandes - employez les clefs up/2, down/8, left/4 et right/6 à la commande Tutenstein.\n\n  Options - options, langue et mode sains choisis au jeu. Choisissez le mode de turbo pour gameplay bien plus provocant.\n\n  Pour faire une pause le jeu ou pour sortir à l'utilisation de menu la clef douce gauche.",
    "  La puntería del juego es dirigir Tutenstein a través de los seis niveles. El nivel es completo cuando se recogen todos los artefactos (manuscritos, estrellas o calabazas).\n\n  Los controles - utilice las llaves up/2, down/8, left/4 y right/6 al control Tutenstein.\n\n  Options - select sound options, language and mode to play. Choose turbo mode for even more challenging gameplay.\n\n  Para detenerse brevemente el juego o salir al uso del menú de la llave suave izquierda."
    }, 

    languageCodes={"En", "Da", "Ge", "Fr", "Sp"}; 


    /**
     * Must stay within 0 to 4. Changing it alters nothing on screen until loadLocalizedStrings is
     * called.
     */
    public static int languageIndex= 0;

    /**
     * One row of three level names per language. loadLocalizedStrings hands the whole row to
     * levelNamesRow.
     */
    static final String[][] levelNames= 
    {
    new String[]{"Museum", "City", "Dungeon"}, 
    new String[]{"Museum", "By", "Kälder"}, 
    new String[]{"Museum", "Stadt", "Keller"}, 
    new String[]{"Musée", "Ville", "Cave"}, 
    new String[]{"Museo", "Ciudad", "Cueva"}
    };

    /**
     * Index 0 of each pair is the "on" word and index 1 the "off" word.
     */
    static final String[][] onOffOptions= 
    {
    new String[]{"on", "off"}, 
    new String[]{"Til", "fra"}, 
    new String[]{"Ein", "Aus"}, 
    new String[]{"À", "de"}, 
    new String[]{"A", "de"}
    };

    static final String exitPrompts[]=
    {
    "Do you really want to exit?",
    "Vil du virkelig afslutte?",
    "Möchtest du das Spiel wirklich beenden?",
    "Voulez-vous vraiment arrëter?",
    "¿De verdad quieres terminar?"
    },

    exitLabels[]=
    {
    "Exit",
    "Exit",
    "Beenden",
    "Sortie",
    "Salir"
    },

    selectLabels[]=
    {
    "Select",
    "Välg",
    "Wählen",
    "Choisissez",
    "Elige"
    },

    changeLabels[]=
    {
    "Change",
    "Skift",
    "Ändern",
    "Changez",
    "Cambiar"
    },

    backLabels[]=
    {
    "Back",
    "Tilbage",
    "Zurück",
    "Retour",
    "Atras"
    },

    menuLabels[]=
    {
    "Menu",
    "Menu",
    "Menü",
    "Menu",
    "Menú"
    },

    newGameLabels[]=
    {
    "New game",
    "Nyt spil",
    "Neues Spiel",
    "Nouveau jeu",
    "Juego Nuevo"
    },

    continueLabels[]=
    {
    "Continue",
    "Fortsät",
    "Fortfahren",
    "Continuez",
    "Continuar"
    },

    helpLabels[]=
    {
    "Help",
    "Hjælp",
    "Hilfe",
    "Aide",
    "Ayuda"
    },

    aboutLabels[]=
    {
    "About",
    "Om spillet",
    "Über das Spiel",
    "Du jeu",
    "Acerca del juego"
    },

    scoreLabels[]=
    {
    "Your score is:", 
    "Din score er:",
    "Dein Punktestand:",
    "Votre score est:",
    "Tu score es:"
    },

    optionsLabels[]=
    {
    "Options",
    "Indstillinger",
    "Einstellungen",
    "Paramètres",
    "Parámetros"
    },

    soundFxLabels[]=
    {
    "Sound FX: ",
    "Lyd: ",
    "Ton: ",
    "Son: ",
    "Sonido: "
    },

    languageLabels[]=
    {
    "Language: ",
    "Sprog: ",
    "Sprache: ",
    "Langues: ",
    "Idiomas: "
    },

    yesLabels[]=
    {
    "Yes", 
    "Ja",
    "Ja",
    "Oui",
    "Si"
    },

    noLabels[]=
    {
    "No", 
    "Nej",
    "Nein",
    "Non",
    "No"
    },

    resumeLabels[]=
    {
    "Resume",
    "Fortsæt",
    "Fortfahen",
    "Continuez",
    "Continuar"
    },

    pauseLabels[]= 
    {
    "Pause",
    "Pause",
    "Pause",
    "Pause",
    "Pausa"
    },

    doneLabels[]=
    {
    "Done",
    "OK",
    "OK",
    "OK",
    "De acuerdo"
    },

    clearLabels[]=
    {
    "Clear",
    "Slet",
    "Löschen",
    "Effacez",
    "Borrar"
    };


    /**
     * The [] after modeOptions makes that one variable a String[][] inside this String[]
     * declaration.
     */
    public static String[] 
    oldGameWarnings= 
    {
    "Your old game will be lost. Continue?", 
    "Dit gamle spil vil blive tabt. Forts\u00e4t?", 
    "Dein altes Spiel geht verloren. Weitermachen?",
    "Votre vieux jeu sera perdu. Continuez?",
    "Tu juego viejo será terminado. \u00bfContinuar?"
    },

    enterNamePrompts=
    {
    "Enter your name:",
    "Indtast dit navn:",
    "Deinen Namen eingeben:",
    "Inscrivez votre nom:",
    "Inscribe tu nombre"
    },

    levelLabels=
    {
    "Level", 
    "Level",
    "Niveau",
    "Niveau",
    "Nivel"
    },

    completeLabels= 
    {
    "Complete",
    "Fuldført",
    "Absolviert",
    "Completé",
    "Completo"
    },

    lifeLostLabels=
    {
    "Life lost!", 
    "Tabt liv!",
    "Leben verloren!",
    "Vie perdu!",
    "Vida perdida"
    },

    gameOverLabels=
    {
    "Game over", 
    "Spillet er slut",
    "Spiel beendet",
    "Le jeu fini",
    "Juego terminado"
    },

    livesLabels=
    {
    "Lives", 
    "Liv",
    "Leben",
    "Vie",
    "Vidas"
    },

    pressAnyKeyLabels=
    {
    "Press any key",
    "Tryk en knap",
    "Taste drücken",
    "Appuyiez sur une touche",
    "Apretar un botón"
    },

    modeOptions[]=
    {
    { "Normal", "Turbo" }, 
    { "Normal", "Turbo" }, 
    { "Normal", "Turbo" }, 
    { "Normal", "Turbo" }, 
    { "Normal", "Turbo" }
    },

    modeLabels=
    {
    "Mode",
    "Mode",
    "Mode",
    "Mode",
    "Mode"
    };

    /* Static text items bundled together, to be initialised in loadLocalizedStrings() for a chosen language. */

    public static String 
    clearText= "",
    modeText= "",
    levelText= "",
    completeText= "",
    lifeLostText= "",
    gameOverText= "",
    livesText= "",
    optionsText= "",
    oldGameWarningText= "",
    enterNameText= "";


    /**
     * After loading, this refers to the chosen table row itself, not a copy, so writing into it
     * changes the table.
     */
    public static String modeOptionsRow[]= {"", ""};

    static String[] levelNamesRow= {"", "", ""};

    /**
     * Every field here except hiScoresTitle is overwritten by loadLocalizedStrings, so that title
     * stays English in all languages.
     */
    static String
    exitPrompt= "",
    exitLabel= "",
    selectLabel= "",
    changeLabel= "",
    backLabel= "",
    menuLabel= "",
    hiScoresTitle= "Hi-scores",

    newGameLabel= "",
    continueLabel= "",
    helpLabel= "",
    aboutLabel= "",
    scoreLabel= "",
    optionsLabel= "",

    yesLabel= "",
    noLabel= "",
    resumeLabel= "",
    pauseLabel= "",
    doneLabel= "";

    static String[] onOffRow= {"", ""};

    /**
     * Holds English defaults until loadLocalizedStrings swaps in the row from
     * optionRowLabelsTable.
     */
    public static String optionRowLabels[]= {"Music: ", "Sound FX: ", "Language: ", "Mode: "};

    /**
     * Both texts stay empty until loadLocalizedStrings runs.
     */
    static String aboutText= "";
    static String helpText= "";

    /**
     * Four labels per language, in the same order as the defaults in optionRowLabels.
     */
    private static final String optionRowLabelsTable[][]= 	
    {
    { "Music: ", "Sound FX: ", "Language: ", "Mode: " }, 

    { "Musik: ", "Lyd: ", "Sprog: ", "Mode: "  },
    { "Musik: ", "Ton: ", "Sprache: ", "Mode: "}, 
    { "Musique: ", "Son: ", "Langues: ", "Mode: "}, 
    { "Música: ", "Sonido: ", "Idiomas: ", "Mode: "}
    };


    /**
     * The application manager may call this again after a pause. The null check builds the Game
     * only once, and resumeGame runs on every call, including the first.
     */
    public final void startApp() throws MIDletStateChangeException 
    {
	if(manager== null) 
	{
	    // Read before the Game is built, so any loadLocalizedStrings call after this point puts
	    // the version into the about text.
	    appVersion= getAppProperty("MIDlet-Version");

	    display= Display.getDisplay(this);
	    manager= new Game(display, this);
	}

	manager.resumeGame();
    }


    public final void pauseApp() 
    {
	manager.pauseGame();
    }


    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException 
    { 
	// The Game is shut down before notifyDestroyed reports the MIDlet as destroyed to the
	// application manager.
	manager.destroyGame();
	notifyDestroyed();
    }


    /**
     * Copies the languageIndex entry of every table into the current-text fields.
     */
    public static final void loadLocalizedStrings()
    {
	// Built on each call rather than held statically, so the text always carries the current
	// appVersion.
	final String[] aboutTexts= 
	{
	"The Tutenstein Chase, version "+ appVersion+ "\n\n"+
	"Based on the TV series Tutenstein.\n\n"+
	"Published by Bluefin Studio under license from Harborview Media Corp.\n\n"+
	"Developed by Kestrel Labs.\n\n"+
	"Tutenstein title song by Alan Pemberton.\n\n"+
	"Tutenstein © and ™ 2005 Harborview Media Corp.\n"+
	"All rights reserved.",


	"Tutenstein Racet, version "+ appVersion+ "\n\n"+
	"Baseret på TV serien Tutenstein.\n\n"+
	"Udgivet af Bluefin Studio på licens fra Harborview Media Corp.\n\n"+
	"Udviklet af Kestrel Labs.\n\n"+
	"Tutenstein sangen er skrevet af Alan Pemberton.\n\n"+
	"Tutenstein © og ™ 2005 Harborview Media Corp.\n"+
	"All rights reserved.",

	"Das Tutensteinrennen, Version "+ appVersion+ "\n\n"+
	"Nach der gleichnamigen"+
	"TV-Serie Tutenstein.\n\n"+
	"Herausgegeben von Bluefin Studio in Lizenz der Harborview Media Corp.\n\n"+
	"Entwickelt von Kestrel Labs.\n\n"+
	"Tutenstein-Titellied von Alan Pemberton.\n\n"+
	"Tutenstein © und ™ 2005 Harborview Media.\n"+
	"Alle Rechte vorbehalten.",

	"La course de Tutenstein, version "+ appVersion+ "\n\n"+
	"Basé sur la feuilleton télévisée Tutenstein.\n\n"+
	"Publié par Bluefin Studio sous license de Harborview Media Corp.\n\n"+
	"Développé par Kestrel Labs.\n\n"+
	"La chanson Tutenstein a été composé par Alan Pemberton.\n\n"+
	"Tutenstein © et ™ 2005 Harborview Media Corp.\n"+
	"Tous droits réservés.",


	"La carrera de Tutenstein, versión "+ appVersion+ "\n\n"+
	"Basado en la serie de TV Tutenstein.\n\n"+
	"Publicado por Bluefin Studio con licencia de Harborview Media Corp.\n\n"+
	"Desarrollado por Kestrel Labs.\n\n"+
	"La canción de Tutenstein es escrita por Alan Pemberton.\n\n"+
	"Tutenstein © y ™ 2005 Harborview  Media Corp.\n"+
	"All rigths reserved."
	};

	// An out-of-range languageIndex throws here, before any field has been assigned, so the
	// previous language's texts remain intact.
	helpText=             helpTexts[      languageIndex];
	aboutText=            aboutTexts[     languageIndex];
	exitPrompt=           exitPrompts[    languageIndex];
	onOffRow=             onOffOptions[   languageIndex];
	exitLabel=            exitLabels[     languageIndex];
	selectLabel=          selectLabels[   languageIndex];
	backLabel=            backLabels[     languageIndex];
	menuLabel=            menuLabels[     languageIndex];
	newGameLabel=         newGameLabels[  languageIndex];
	continueLabel=        continueLabels[ languageIndex];
	helpLabel=            helpLabels[     languageIndex];
	aboutLabel=           aboutLabels[    languageIndex];
	scoreLabel=           scoreLabels[    languageIndex];
	optionsLabel=         optionsLabels[  languageIndex];
	// optionsText and optionsLabel receive the same entry.
	optionsText=          optionsLabels[  languageIndex];
	yesLabel=             yesLabels[      languageIndex];
	noLabel=              noLabels[       languageIndex];
	resumeLabel=          resumeLabels[   languageIndex];
	pauseLabel=           pauseLabels[    languageIndex];
	doneLabel=            doneLabels[     languageIndex];
	clearText=            clearLabels[    languageIndex];
	changeLabel=          changeLabels[   languageIndex];
	levelNamesRow=        levelNames[     languageIndex];
	oldGameWarningText=   oldGameWarnings[  languageIndex];
	enterNameText=        enterNamePrompts[ languageIndex];
	// In every language the mode names are the same pair.
	modeOptionsRow=       modeOptions[    languageIndex];
	modeText=             modeLabels[     languageIndex];
	levelText=            levelLabels[    languageIndex];
	completeText=         completeLabels[ languageIndex];
	lifeLostText=         lifeLostLabels[ languageIndex];
	gameOverText=         gameOverLabels[ languageIndex];
	livesText=            livesLabels[    languageIndex];
	// Replaces the English defaults with the chosen language's option labels.
	optionRowLabels=      optionRowLabelsTable[ languageIndex];
    }
}
