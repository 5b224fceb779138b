/*
 * Holds the profile data of one chat user and carries it between Android components through a
 * Parcel. writeToParcel and the Parcel constructor walk the fields in one fixed order, and null
 * values travel as sentinels: -1 for volatileId, sex, age, media, profileId and the two dates, and
 * 0 for serviceType, weight and height. Equality, hashing and ordering all depend on persistentId
 * alone. The album helpers walk the albums list by album status and type and by content database
 * id to list, delete or move a user's contents between albums.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represent a user
 */
public class User implements Parcelable, Comparable<User>, Cloneable {
    /**
     * Sole identity key: equals, hashCode, compareTo and isVip read only this field, and compareTo
     * and isVip need it non-null.
     */
    private String persistentId = null;
    private String nickname = null;
    /**
     * Nullable Long; in a Parcel a null travels as -1, so a real value of -1 also reads back as
     * null.
     */
    private Long volatileId = null;
    private Integer sex = null;
    private Integer age = null;
    private String department = null;
    private String countryLabel = null;
    /**
     * Written to the Parcel as the text of Boolean.toString and read back with
     * Boolean.parseBoolean.
     */
    private Boolean connected = false;
    private Content content = null;
    private DatingInformations datingInformations = null;
    private String departmentLabel = null;
    private String country = null;
    private String comment = null;
    private Integer media = null;
    private String longitude = null;
    private String latitude = null;
    private String distanceFromCurrentUser = null;
    private Integer profileId = null;
    private Boolean withContentsInMessage = false;
    private Boolean withImagesInAlbums = false;
    private Boolean showPrivateAlbum = false;
    /**
     * Starts as an empty list so the Parcel constructor has a list for readTypedList to fill.
     * moveContentAlbum also locks on this list object.
     */
    private List<Album> albums = new ArrayList<Album>();
    private Integer serviceType = null;
    private Integer weight = null;
    private Integer height = null;
    private Date birthDate = null;
    /**
     * Starts as an empty list so the Parcel constructor has a target for readStringList.
     */
    private List<String> interests = new ArrayList<String>();
    private Double rankingNote = null;
    private Date connectionDate = null;
    /**
     * Primitive with a default of -1, written and read as a plain int with no null marker.
     */
    private int packPremiumSubscription = -1;
    private String tchatchePassPseudo = null;
    private String mail = null;

    /**
     * These two flags are written to and read from the Parcel like the data fields, so they
     * survive a round trip.
     */
    private boolean selectedForDeletionByLongClick = false;
    private boolean selectedForDeletionBySwipe = false;


    public User() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added, removed or moved
     * on one side but not the other shifts every later read onto the wrong bytes.
     */
    User(Parcel in) {
        persistentId = in.readString();
        nickname = in.readString();
        volatileId = in.readLong();
        if (volatileId == -1) {
            volatileId = null;
        }
        // -1 is the null marker for sex and age, as for media and profileId.
        sex = in.readInt();
        if (sex == -1) {
            sex = null;
        }
        age = in.readInt();
        if (age == -1) {
            age = null;
        }
        department = in.readString();
        countryLabel = in.readString();
        // A null connected is written as the string "null", and parseBoolean turns that into
        // false, so null never comes back.
        connected = Boolean.parseBoolean(in.readString());
        // The class loader of the concrete class lets the Parcel find Content's CREATOR when
        // unmarshalling.
        content = in.readParcelable(Content.class.getClassLoader());
        datingInformations = in.readParcelable(DatingInformations.class.getClassLoader());


        // Dates travel as epoch milliseconds, with -1 meaning no date.
        long connectionMilliseconds = in.readLong();
        if (connectionMilliseconds == -1) {
            connectionDate = null;
        } else {
            connectionDate = new Date(connectionMilliseconds);
        }

        selectedForDeletionByLongClick = Boolean.parseBoolean(in.readString());
        selectedForDeletionBySwipe = Boolean.parseBoolean(in.readString());
        departmentLabel = in.readString();
        country = in.readString();
        comment = in.readString();
        media = in.readInt();
        if (media == -1) {
            media = null;
        }
        longitude = in.readString();
        latitude = in.readString();
        distanceFromCurrentUser = in.readString();
        profileId = in.readInt();
        if (profileId == -1) {
            profileId = null;
        }

        withContentsInMessage = Boolean.parseBoolean(in.readString());
        withImagesInAlbums = Boolean.parseBoolean(in.readString());
        showPrivateAlbum = Boolean.parseBoolean(in.readString());
        // Fills the list made by the field initializer, decoding each element with Album.CREATOR
        // because writeTypedList stores no class names.
        in.readTypedList(albums, Album.CREATOR);

        // The writer uses 0 for null, but the reader treats any value <= 0 as null. For example, a
        // stored weight of -3 comes back null, and a height of 170 comes back 170.
        serviceType = in.readInt();
        if (serviceType <= 0) {
            serviceType = null;
        }
        weight = in.readInt();
        if (weight <= 0) {
            weight = null;
        }
        height = in.readInt();
        if (height <= 0) {
            height = null;
        }


        // Same -1 convention as connectionDate. A birth date of 1000 ms reads back as new
        // Date(1000).
        long milliseconds = in.readLong();
        if (milliseconds == -1) {
            birthDate = null;
        } else {
            birthDate = new Date(milliseconds);
        }

        in.readStringList(interests);
        // A null rankingNote was written as 0, so it reads back as 0.0 rather than null.
        rankingNote = in.readDouble();
        packPremiumSubscription = in.readInt();
        tchatchePassPseudo = in.readString();
        mail = in.readString();
    }

    /**
     * Required by Parcelable. Android calls createFromParcel to rebuild a User and newArray to
     * size typed arrays.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because none of the written fields carries a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the constructor's read order field for field.
        dest.writeString(persistentId);
        dest.writeString(nickname);
        if (volatileId == null) {
            dest.writeLong(-1);
        } else {
            dest.writeLong(volatileId);
        }
        // A null sex or age is written as -1.
        dest.writeInt(sex == null ? -1 : sex);
        dest.writeInt(age == null ? -1 : age);
        dest.writeString(department);
        dest.writeString(countryLabel);
        // Writes "true" or "false", which the constructor reads back with Boolean.parseBoolean.
        dest.writeString(Boolean.toString(connected));
        dest.writeParcelable(content, flags);
        dest.writeParcelable(datingInformations, flags);


        // A null connectionDate is written as -1. Otherwise the date is written as its epoch
        // milliseconds.
        if (connectionDate == null) {
            dest.writeLong(-1);
        } else {
            dest.writeLong(connectionDate.getTime());
        }

        dest.writeString(Boolean.toString(selectedForDeletionByLongClick));
        dest.writeString(Boolean.toString(selectedForDeletionBySwipe));
        dest.writeString(departmentLabel);
        dest.writeString(country);
        dest.writeString(comment);
        if (media == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(media);
        }
        dest.writeString(longitude);
        dest.writeString(latitude);
        dest.writeString(distanceFromCurrentUser);
        if (profileId == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(profileId);
        }

        dest.writeString(Boolean.toString(withContentsInMessage));
        dest.writeString(Boolean.toString(withImagesInAlbums));
        dest.writeString(Boolean.toString(showPrivateAlbum));
        // Each Album writes itself without its class name, so the reader must pass Album.CREATOR.
        dest.writeTypedList(albums);

        // Null is written as 0 here, which the reader maps back to null with its <= 0 test.
        if (serviceType == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(serviceType);
        }

        if (weight == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(weight);
        }

        if (height == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(height);
        }

        // Same -1 convention as connectionDate, read back by the constructor in the same position.
        if (birthDate == null) {
            dest.writeLong(-1);
        } else {
            dest.writeLong(birthDate.getTime());
        }

        dest.writeStringList(interests);
        if (rankingNote == null) {
            dest.writeDouble(0);
        } else {
            dest.writeDouble(rankingNote);
        }

        dest.writeInt(packPremiumSubscription);
        dest.writeString(tchatchePassPseudo);
        dest.writeString(mail);
    }

    /**
     * Orders users lexicographically by persistentId, the same field equals uses. Both ids must be
     * non-null or String.compareTo throws NullPointerException.
     */
    @Override
    public int compareTo(User user) {
        return persistentId.compareTo(user.getPersistentId());
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by persistentId only; a user without an id is equal only to itself.
        return o == this || ((o instanceof User) && persistentId != null
                && persistentId.equals(((User) o).getPersistentId()));
    }

    /**
     * Matches equals: users with the same persistentId share a hash. A null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return persistentId == null ? 0 : persistentId.hashCode();
    }

    public ArrayList<Content> getContentsAlbums() {
        // -1 turns off both filters, so this returns every content of every album.
        return getContentsAlbums(-1, -1);
    }

    /**
     * Collects contents into a new list, skipping albums whose status differs and contents whose
     * type differs, with -1 meaning no filter. For example, (2, -1) returns all contents of every
     * album whose status is 2. It returns an empty list when albums is null or empty.
     */
    public ArrayList<Content> getContentsAlbums(int status, int type) {
        ArrayList<Content> contents = new ArrayList<Content>();
        if (albums != null && albums.size() > 0) {
            for (Album a : albums) {
                if (status != -1 && a.getStatus() != status) {
                    continue;
                }
                if (a.getContents() != null && a.getContents().size() > 0) {
                    for (Content c : a.getContents()) {
                        if (type != -1 && c.getType() != type) {
                            continue;
                        }
                        contents.add(c);
                    }
                }
            }
        }
        return contents;
    }

    /**
     * Removes, from each album whose type equals the content's type, the first content with the
     * same database id. Albums with another type are left alone, even if they hold a match.
     * contentToRemove must not be null.
     */
    public void removeContentAlbum(Content contentToRemove) {
        if (albums != null && albums.size() > 0) {
            for (Album a : albums) {
                if (a.getContents() != null && a.getContents().size() > 0) {
                    if (a.getType() == contentToRemove.getType()) {
                        for (Content c : a.getContents()) {
                            if (c.getDatabaseId() == contentToRemove.getDatabaseId()) {
                                // Removing from the list while the for-each loop continues would
                                // break its iterator, so the loop stops right after the first
                                // removal in each album.
                                a.getContents().remove(c);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves a content from an album of its own type with the opposite status into every album of
     * its type that has statusToReach. albums must not be null, because synchronizing on null
     * throws NullPointerException.
     */
    public void moveContentAlbum(Content contentToMoved, int statusToReach) {
        Content contentToDelete = null;
        // Derives the source status from the target. A target of 1 means the content is taken from
        // status 2, and any other target, for example 2, means it is taken from status 1.
        int statusInitial = 1;
        if (statusToReach == 1) {
            statusInitial = 2;
        }
        // Locks the list object currently held in albums, so the removal and the addition happen
        // as one step for other code that locks the same list. After setAlbums swaps the list, the
        // lock is on the new object.
        synchronized (albums) {
            if (albums.size() > 0) {
                //remove the content from its current album
                for (Album al : albums) {
                    if (al.getContents() != null && al.getContents().size() > 0) {
                        if (al.getType() == contentToMoved.getType() && al.getStatus() == statusInitial) {
                            for (Content c : al.getContents()) {
                                if (c.getDatabaseId() == contentToMoved.getDatabaseId()) {
                                    contentToDelete = c;
                                    // Removes the instance found in the album, which may differ
                                    // from the argument even though it has the same database id.
                                    al.removeContent(contentToDelete);
                                    break;
                                }
                            }
                        }
                    }
                }
                //add to the new album
                for (Album al : albums) {
                    // Adds the argument, not the removed instance, to each matching album, even
                    // when no content was removed in the first loop.
                    if (al.getType() == contentToMoved.getType() && al.getStatus() == statusToReach) {
                        al.addContent(contentToMoved);
                    }
                }
            }
        }
    }

    /**
     * True only when both coordinates are set and not both zero, so (0, 0) counts as no position.
     * Text that is not a number makes Double.parseDouble throw NumberFormatException.
     */
    public boolean isGpsCoordinate() {
        return latitude != null && longitude != null
                && !(Double.parseDouble(latitude) == 0 && Double.parseDouble(longitude) == 0);
    }

    public String getExternalProfilePictureUrl() {
        if (null != content) {
            return content.getExternalUrl();
        }
        return null;
    }

    /**
     * A plain prefix test on persistentId, which must be non-null.
     */
    public boolean isVip() {
        return persistentId.startsWith("TchatchePass");
    }

    /**
     * super.clone copies fields one by one, so the clone shares albums, interests, content,
     * datingInformations and the Date objects with the original. Changing the clone's albums list
     * changes the original's.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            // On récupère l'instance à renvoyer par l'appel de la
            // méthode super.clone()
            o = super.clone();
        } catch (CloneNotSupportedException cnse) {
            // Ne devrait jamais arriver car nous implémentons
            // l'interface Cloneable
            cnse.printStackTrace(System.err);
        }
        // on renvoie le clone
        return o;
    }

    /**
     * Prints content, datingInformations, albums and interests through their own toString, writing
     * "null" when they are missing.
     */
    @Override
    public String toString() {
        return "User["
                + "persistentId=" + persistentId +
                ", nickname =" + nickname +
                "volatileId =" + volatileId +
                ", sex =" + sex +
                ", age =" + age +
                ", department =" + department +
                ", countryLabel =" + countryLabel +
                ", connected =" + connected +
                ", content =" + (content != null ? content.toString() : "null") +
                ", datingInformations =" + (datingInformations != null ? datingInformations.toString() : "null") +
                ", connectionDate =" + connectionDate +
                ", selectedForDeletionByLongClick =" + selectedForDeletionByLongClick +
                ", selectedForDeletionBySwipe =" + selectedForDeletionBySwipe +
                "departmentLabel =" + departmentLabel +
                ", country =" + country +
                ", comment =" + comment +
                ", media =" + media +
                ", longitude =" + longitude +
                ", latitude =" + latitude +
                ", distanceFromCurrentUser =" + distanceFromCurrentUser +
                ", profileId =" + profileId +
                ", withContentsInMessage =" + withContentsInMessage +
                ", withImagesInAlbums =" + withImagesInAlbums +
                ", showPrivateAlbum =" + showPrivateAlbum +
                ", albums =" + (albums != null ? albums.toString() : "null") +
                " , weight =" + weight +
                ", height =" + height +
                ", birthDate =" + birthDate +
                ", interests =" + (interests != null ? interests.toString() : "null") +
                ", rankingNote =" + rankingNote +
                ", mail =" + mail +
                "]";
    }

    public String getPersistentId() {
        return persistentId;
    }

    public void setPersistentId(String persistentId) {
        this.persistentId = persistentId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Long getVolatileId() {
        return volatileId;
    }

    public void setVolatileId(Long volatileId) {
        this.volatileId = volatileId;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCountryLabel() {
        return countryLabel;
    }

    public void setCountryLabel(String countryLabel) {
        this.countryLabel = countryLabel;
    }

    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public DatingInformations getDatingInformations() {
        return datingInformations;
    }

    public void setDatingInformations(DatingInformations datingInformations) {
        this.datingInformations = datingInformations;
    }

    public Date getConnectionDate() {
        return connectionDate;
    }

    public void setConnectionDate(Date connectionDate) {
        this.connectionDate = connectionDate;
    }

    public boolean isSelectedForDeletionByLongClick() {
        return selectedForDeletionByLongClick;
    }

    public void setSelectedForDeletionByLongClick(boolean selectedForDeletionByLongClick) {
        this.selectedForDeletionByLongClick = selectedForDeletionByLongClick;
    }

    public boolean isSelectedForDeletionBySwipe() {
        return selectedForDeletionBySwipe;
    }

    public void setSelectedForDeletionBySwipe(boolean selectedForDeletionBySwipe) {
        this.selectedForDeletionBySwipe = selectedForDeletionBySwipe;
    }

    public void setDepartmentLabel(String departmentLabel) {
        this.departmentLabel = departmentLabel;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getMedia() {
        return media;
    }

    public void setMedia(Integer media) {
        this.media = media;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getDistanceFromCurrentUser() {
        return distanceFromCurrentUser;
    }

    public void setDistanceFromCurrentUser(String distanceFromCurrentUser) {
        this.distanceFromCurrentUser = distanceFromCurrentUser;
    }

    public Integer getProfileId() {
        return profileId;
    }

    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
    }

    public void setWithContentsInMessage(Boolean withContentsInMessage) {
        this.withContentsInMessage = withContentsInMessage;
    }

    public Boolean getWithImagesInAlbums() {
        return withImagesInAlbums;
    }

    public void setWithImagesInAlbums(Boolean withImagesInAlbums) {
        this.withImagesInAlbums = withImagesInAlbums;
    }

    public Boolean getShowPrivateAlbum() {
        return showPrivateAlbum;
    }

    public void setShowPrivateAlbum(Boolean showPrivateAlbum) {
        this.showPrivateAlbum = showPrivateAlbum;
    }

    public List<Album> getAlbums() {
        return albums;
    }

    public void setAlbums(List<Album> albums) {
        this.albums = albums;
    }

    public Integer getServiceType() {
        return serviceType;
    }

    public void setServiceType(Integer serviceType) {
        this.serviceType = serviceType;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public List<String> getInterests() {
        return interests;
    }

    public void setInterests(List<String> interests) {
        this.interests = interests;
    }

    public void setPackPremiumSubscription(int packPremiumSubscription) {
        this.packPremiumSubscription = packPremiumSubscription;
    }

    public String getTchatchePassPseudo() {
        return tchatchePassPseudo;
    }

    public void setTchatchePassPseudo(String tchatchePassPseudo) {
        this.tchatchePassPseudo = tchatchePassPseudo;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
