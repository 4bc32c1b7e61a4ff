/*
 * Stand-in for the native FontQuery library that com.galnelor.font.osx.FontQuery loads through JNA
 * (the maker's library is not to be had). It answers the same four calls from fontconfig.
 * Build: gcc -shared -fPIC -o libFontQuery.so fontquery.c $(pkg-config --cflags --libs fontconfig)
 */
#include <fontconfig/fontconfig.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* Tahoma, the font manager's default and fallback font that OS X always has, from Debian's fonts-wine,
 * whose folder fontconfig does not search: added to the configuration queried (again if it was reloaded). */
static void add_tahoma(void) {
    if (FcConfigGetFonts(NULL, FcSetApplication) == NULL) {
        FcConfigAppFontAddFile(NULL, (const FcChar8 *) "/usr/share/wine/fonts/tahoma.ttf");
        FcConfigAppFontAddFile(NULL, (const FcChar8 *) "/usr/share/wine/fonts/tahomabd.ttf");
    }
}

/* Null-terminated array of the installed family names, each and the array malloc'ed. */
char **fq_copy_font_family_names(void) {
    add_tahoma();
    FcPattern *pat = FcPatternCreate();
    FcObjectSet *os = FcObjectSetBuild(FC_FAMILY, (char *) 0);
    FcFontSet *fs = FcFontList(NULL, pat, os);
    char **res = calloc(1, sizeof(char *));
    int n = 0;
    FcChar8 *family;
    /* every family name of every font */
    for (int i = 0; i < fs->nfont; i++) {
        for (int k = 0; FcPatternGetString(fs->fonts[i], FC_FAMILY, k, &family) == FcResultMatch; k++) {
            int seen = 0;
            for (int j = 0; j < n && !seen; j++) {
                seen = strcmp(res[j], (char *) family) == 0;
            }
            if (!seen) {
                res = realloc(res, (n + 2) * sizeof(char *));
                res[n++] = strdup((char *) family);
                res[n] = NULL;
            }
        }
    }
    FcFontSetDestroy(fs);
    FcObjectSetDestroy(os);
    FcPatternDestroy(pat);
    return res;
}

void fq_free_string_array(char **array) {
    for (char **p = array; *p != NULL; p++) {
        free(*p);
    }
    free(array);
}

/* Whether one of the font's family names is that name. */
static int has_family(FcPattern *font, const char *name) {
    FcChar8 *family;
    for (int k = 0; FcPatternGetString(font, FC_FAMILY, k, &family) == FcResultMatch; k++) {
        if (strcasecmp((char *) family, name) == 0) {
            return 1;
        }
    }
    return 0;
}

/* File of the font with that full name, or of the closest font of that family (isFamily), with the
 * traits (1 bold, 2 italic); NULL when no installed font has that name. */
char *fq_copy_font_path(const char *name, int traits, int isFamily) {
    add_tahoma();
    FcPattern *pat = FcPatternCreate();
    FcChar8 *file;
    char *res = NULL;
    if (!isFamily) {
        /* a full name names one face: list the fonts that have it */
        FcPatternAddString(pat, FC_FULLNAME, (const FcChar8 *) name);
        FcObjectSet *os = FcObjectSetBuild(FC_FILE, FC_FAMILY, FC_WIDTH, FC_WEIGHT, FC_SLANT, (char *) 0);
        FcFontSet *fs = FcFontList(NULL, pat, os);
        FcPatternDestroy(pat);
        pat = NULL;
        if (fs->nfont > 0 && traits == 0 && FcPatternGetString(fs->fonts[0], FC_FILE, 0, &file) == FcResultMatch) {
            res = strdup((char *) file);
        } else if (fs->nfont > 0) {
            /* traits ask for the closest face of its family and width made bold or italic */
            pat = FcPatternDuplicate(fs->fonts[0]);
            FcPatternDel(pat, FC_FILE);
            if (traits & 1) {
                FcPatternDel(pat, FC_WEIGHT);
                FcPatternAddInteger(pat, FC_WEIGHT, FC_WEIGHT_BOLD);
            }
            if (traits & 2) {
                FcPatternDel(pat, FC_SLANT);
                FcPatternAddInteger(pat, FC_SLANT, FC_SLANT_ITALIC);
            }
        }
        FcFontSetDestroy(fs);
        FcObjectSetDestroy(os);
        if (pat == NULL) {
            return res;
        }
    } else {
        FcPatternAddString(pat, FC_FAMILY, (const FcChar8 *) name);
        FcPatternAddInteger(pat, FC_WEIGHT, (traits & 1) ? FC_WEIGHT_BOLD : FC_WEIGHT_REGULAR);
        FcPatternAddInteger(pat, FC_SLANT, (traits & 2) ? FC_SLANT_ITALIC : FC_SLANT_ROMAN);
    }
    FcConfigSubstitute(NULL, pat, FcMatchPattern);
    FcDefaultSubstitute(pat);
    FcResult result;
    FcPattern *match = FcFontMatch(NULL, pat, &result);
    /* fontconfig always offers some font: keep it only when it is of the family asked for (a name's
     * face is of the family in the pattern) */
    if (match != NULL && (!isFamily || has_family(match, name))
            && FcPatternGetString(match, FC_FILE, 0, &file) == FcResultMatch) {
        res = strdup((char *) file);
    }
    if (match != NULL) {
        FcPatternDestroy(match);
    }
    FcPatternDestroy(pat);
    return res;
}

void fq_free_string(char *string) {
    free(string);
}
