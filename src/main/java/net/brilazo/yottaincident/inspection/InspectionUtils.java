/*
 * Stateless lookups and cleanup over inspection model lists. The searches return the first
 * matching element or its index, with null or -1 when nothing matches. The cleanup helpers change
 * files on disk or flags on the passed objects instead of returning anything. No method keeps
 * state between calls.
 */
package net.brilazo.yottaincident.inspection;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import net.brilazo.yottaincident.inspection.model.InspectionCodes;
import net.brilazo.yottaincident.inspection.model.TableViewAnswers;
import net.brilazo.yottaincident.inspection.model.TableViewColoumns;
import net.brilazo.yottaincident.model.Audio;
import net.brilazo.yottaincident.model.Image;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.Site;
import net.brilazo.yottaincident.model.Video;
import net.brilazo.yottaincident.model.Zone;
import net.brilazo.yottaincident.utils.Utils;

public class InspectionUtils {

    /**
     * Returns the first column whose questionTypeId equals the given id, so when two columns share
     * a type only the earlier one is ever found; null means no column matched.
     */
    public TableViewColoumns getColumnForQuestiontype(List<TableViewColoumns> coloumnsList, int questionTypeId) {
        for (TableViewColoumns coloumns : coloumnsList) {
            if (coloumns.questionTypeId == questionTypeId) {
                return coloumns;
            }
        }
        return null;
    }

    /**
     * Matches on accountInspectionModelTableViewColumnId and returns the first answer found, or
     * null when the row has no answer for that column.
     */
    public TableViewAnswers getAnswerForColumnInRow(List<TableViewAnswers> answersList, int columnId) {
        for (TableViewAnswers answers : answersList) {
            if (answers.accountInspectionModelTableViewColumnId == columnId) {
                return answers;
            }
        }
        return null;
    }

    /**
     * Removes the local copies of images, videos and audios. Each helper skips a null list and any
     * entry whose localPath is null or empty, so media with no local file is left alone.
     */
    public void deleteQuestionMedia(Question question) {
        deleteImages(question.attachments.images);
        deleteVideos(question.attachments.videos);
        deleteAudios(question.attachments.audios);
    }

    private void deleteImages(List<Image> images) {
        if (images != null) {
            for (Image image : images) {
                if (!TextUtils.isEmpty(image.localPath)) {
                    Utils.deleteFile(image.localPath);
                }
            }
        }
    }

    private void deleteVideos(List<Video> videos) {
        if (videos != null) {
            for (Video image : videos) {
                if (!TextUtils.isEmpty(image.localPath)) {
                    Utils.deleteFile(image.localPath);
                }
            }
        }
    }

    private void deleteAudios(List<Audio> audios) {
        if (audios != null) {
            for (Audio image : audios) {
                if (!TextUtils.isEmpty(image.localPath)) {
                    Utils.deleteFile(image.localPath);
                }
            }
        }
    }

    /**
     * Resets every code's value to false in place; a null or empty list leaves nothing to do.
     */
    public void clearQuestionCodes(List<InspectionCodes> codesList) {
        if (codesList != null && codesList.size() > 0) {
            InspectionCodes codes;
            Iterator<InspectionCodes> iterator = codesList.iterator();
            while (iterator.hasNext()) {
                codes = iterator.next();
                codes.value = false;
            }
        }
    }

    /**
     * Compares ids ignoring case, so "z1" matches "Z1"; a null zoneId never matches and gives -1.
     */
    public int getZonePositionById(List<Zone> zones, String zoneId) {
        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).zoneId.equalsIgnoreCase(zoneId)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Same case-insensitive scan as the zone lookup, giving the index of the first site whose
     * siteId matches, or -1.
     */
    public int getSitePosition(List<Site> sites, String siteId) {
        for (int i = 0; i < sites.size(); i++) {
            if (sites.get(i).siteId.equalsIgnoreCase(siteId)) {
                return i;
            }
        }
        return -1;
    }
}
