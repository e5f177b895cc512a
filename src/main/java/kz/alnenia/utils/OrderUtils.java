/*
 * Keeps the single order being built in the app: its selected images and extra products, chosen
 * size, paper, city, contact, payment and delivery. It also computes the order's per-image and
 * total price. getInstance keeps one shared instance for the order type held in the static TYPE.
 * Building that instance loads the booked order for the type and country through init, or picks
 * defaults when there is none. Setters depend on each other: size comes before paper, both before
 * image cost, city before payment and delivery, and setPrice last. save writes the order and then
 * its images and products under its id; process, clear and cancel finish or drop it.
 */
package kz.alnenia.utils;

import android.content.Context;
import android.util.SparseBooleanArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import kz.alnenia.models.AdditionalProduct;
import kz.alnenia.models.City;
import kz.alnenia.models.Contact;
import kz.alnenia.models.Image;
import kz.alnenia.models.ImageCost;
import kz.alnenia.models.Order;
import kz.alnenia.models.PaperType;
import kz.alnenia.models.SelectedAdditionalProduct;
import kz.alnenia.models.Size;

public class OrderUtils {
    private static final String TAG = "AlneNia.OrderUtils";

    // Static
    private static OrderUtils instance = null;
    /**
     * Order type shared by all callers; getInstance rebuilds the instance whenever a different
     * type is requested, and cancel resets it to -1.
     */
    public static int TYPE = -1;

    // Settings
    private Settings settings;

    // DB object
    private Order order;

    // Order
    public ArrayList<Image> selectedImages = new ArrayList<Image>();
    public ArrayList<SelectedAdditionalProduct> selectedProducts = new ArrayList<SelectedAdditionalProduct>();
    /**
     * Per-image cost after any per-image discount, set by setImageCost; price is the total set by
     * setPrice.
     */
    public float imageCost = 0;
    public float price = 0;
    /**
     * Discount percentage, e.g. 20 for 20%. setImageCost applies it per image when shared is true
     * or isFull is false, and setPrice applies it to the total when isFull is true.
     */
    public float discount = 0;
    public String coupon;
    public boolean includeDisc = false;
    public boolean isFull;
    public boolean shared;

    // Source variables
    public PaperType paper;
    public Size size;

    // Contact
    public Contact contact;
    public City city;

    public int payment = 0; //can be equal to 0
    public int delivery = 0; //can be equal to 0
    public int country_id = 0; //can be equal to 0

    /**
     * Looks up the booked order for the current TYPE and country; if one exists its saved choices
     * are reloaded, otherwise defaults are chosen.
     */
    private OrderUtils(Context context) {
        if (settings == null) {
            settings = Settings.getInstance(context);
        }

        order = Order.getBooked(TYPE, Settings.current_country);

        if (order != null) {
            init();
        } else {
            setDefaults();
        }
    }

    /**
     * Keeps the current TYPE, so it returns the existing instance, or builds one for that type
     * when none exists.
     */
    public static OrderUtils getInstance(Context context) {
        return getInstance(context, TYPE);
    }

    /**
     * Example: after an instance was built for one type, a call with another type replaces it, and
     * the old instance's unsaved in-memory state is dropped.
     */
    public static OrderUtils getInstance(Context context, int type) {
        if (instance == null || TYPE != type) {
            TYPE = type;
            instance = new OrderUtils(context);
        }

        return instance;
    }

    /**
     * Order matters here: paper defaults read size, setImageCost reads paper, size, shared and
     * isFull, payment and delivery defaults read city, and setPrice needs all of them.
     */
    public void init() {
        selectedImages = Image.getByOrder(order.getId(), TYPE, Settings.current_country);
        selectedProducts = SelectedAdditionalProduct.getByOrder(order.getId(), TYPE, Settings.current_country);

        setSize(order.size);
        setPaper(order.paper);

        coupon = order.coupon;
        isFull = order.isFull;
        shared = order.shared;

        // The stored discount is passed back in so the per-image discount is reapplied to the
        // fresh catalogue cost.
        setImageCost(order.discount);

        includeDisc = order.includeDisc;

        setCity(order.city);
        setPayment(order.payment);
        setDelivery(order.delivery);
        setContact(order.contact);

        setPrice();
    }

    /**
     * Only gallery orders are checked; each selected image whose standard file no longer exists on
     * disk is deleted from storage and dropped from the list.
     */
    public void removeDeletedImages() {
        if (TYPE != Constants.TYPE_GALLERY || selectedImages == null || selectedImages.isEmpty()) return;

        // Keys 0 to n-1 are all filled, so the array's size equals the list size and get(i) reads
        // the flag for image i.
        SparseBooleanArray missing = new SparseBooleanArray();

        // Check all outdated images
        for (int i = 0, l = selectedImages.size(); i < l; i++) {
            File image = new File(selectedImages.get(i).standard);
            if (!image.exists()) {
                missing.put(i, true);
            } else {
                missing.put(i, false);
            }
        }

        // Remove from order, from the end so indices stay valid
        for (int i = missing.size() - 1; i >= 0; i--) {
            if (missing.get(i)) {
                Image image = selectedImages.get(i);

                image.delete();
                selectedImages.remove(i);
            }
        }
    }

    /**
     * Passing 0 everywhere picks each default, in the same dependency order as init.
     */
    public void setDefaults() {
        setSize(0);
        setPaper(0);
        setImageCost(0);
        setCity(0);
        setPayment(0);
        setDelivery(0);
        setContact(0);
    }

    /**
     * A non-zero id loads that size. An id of 0 uses the per-type default from settings, and falls
     * back to Size.getDefault(TYPE) when that default is 0 or the type is neither Instagram nor
     * gallery.
     */
    public void setSize(int id) {
        if (id != 0) {
            size = Size.getById(id);
        } else {
            int defaultSize = 0;

            switch (TYPE) {
                case Constants.TYPE_INSTAGRAM:
                    defaultSize = settings.defaultInstagramSize; break;
                case Constants.TYPE_GALLERY:
                    defaultSize = settings.defaultGallerySize; break;
            }

            // If no default size set in preferences
            if (defaultSize != 0) {
                size = Size.getById(defaultSize);
            } else {
                size = Size.getDefault(TYPE);
            }
        }

        // Size changed - check paper
        if (PaperType.getAll(size.nid).size() <= 1) {
            paper = PaperType.getDefault(size.nid);
        } else if (paper == null) {
            setPaper(0);
        } else {
            // Get image cost
            ImageCost cost = ImageCost.get(paper.nid, size.nid);
            if (cost == null) {
                paper = PaperType.getDefault(size.nid);
            }
        }
    }

    /**
     * With id 0 this reads size.nid, so size must be set first.
     */
    public void setPaper(int id) {
        if (id != 0) {
            paper = PaperType.getById(id);
        } else {
            paper = PaperType.getDefault(size.nid);
        }
    }

    public void setImageCost() {
        setImageCost(discount);
    }

    /**
     * Example: catalogue cost 100 and disc 20 with shared true give imageCost 80. With isFull true
     * and shared false it stays 100, and setPrice takes the 20% off the total instead. A missing
     * cost gives 0, and a disc of 0 leaves the discount field as it was.
     */
    public void setImageCost(float disc) {
        ImageCost cost = ImageCost.getCost(paper.nid, size.nid);
        if (cost == null) {
            imageCost = 0;
        } else {
            imageCost = cost.cost;
        }

        if (disc != 0) {
            discount = disc;

            if (shared || !isFull) {
                imageCost = imageCost - (imageCost * disc / 100);
            }
        }
    }

    public void setCity(int id) {
        if (id != 0) {
            city = City.getById(id);
        } else {
            city = City.getDefault();
        }
    }

    /**
     * With id 0, cash is chosen if the city allows it; otherwise the card type of the current
     * country is used, with KZ for Kazakhstan and the RU constant for any other country. Requires
     * city to be set.
     */
    public void setPayment(int id) {
        if (id != 0) {
            payment = id;
        } else {
            if (Settings.current_country == Constants.LANG_KZ) {
                payment = city.isCashPaymentAvailable ? Constants.TYPE_CASH : Constants.KZ_TYPE_CARD;
            } else {
                payment = city.isCashPaymentAvailable ? Constants.TYPE_CASH : Constants.RU_TYPE_CARD;
            }

        }
    }

    /**
     * With id 0, courier is picked when the city offers it, else pickup; requires city to be set.
     */
    public void setDelivery(int id) {
        if (id != 0) {
            delivery = id;
        } else {
            delivery = city.isCourierAvailable ? Constants.TYPE_COURIER : Constants.TYPE_PICKUP;
        }
    }

    /**
     * A non-zero id loads that contact in the current country, falling back to the default contact
     * and then to a newly saved contact titled default. With 0, a contact already held is kept.
     */
    public void setContact(long id) {
        if (id != 0) {
            contact = Contact.getById(id, Settings.current_country);
            if (contact == null) {
                contact = Contact.getDefault();
                if (contact == null) {
                    contact = new Contact();
                    contact.title = "default";
                    contact.save();
                }
            }
        } else {
            if (contact == null) {
                contact = Contact.getDefault();
                if (contact == null) {
                    contact = new Contact();
                    contact.title = "default";
                    contact.save();
                }
            }
        }
    }

    /**
     * Overwrites the held contact, clears its title and ties it to the current country before
     * saving.
     */
    public void saveContact(String name, String address, String phone, String email) {
        //save contact props
        contact.title = "";
        contact.name = name;
        contact.address = address;
        contact.phone = phone;
        contact.email = email;
        contact.cid = Settings.current_country;
        contact.save();
    }

    /**
     * discount is zeroed here because setImageCost leaves the field untouched when given 0; the
     * call then restores the undiscounted catalogue cost.
     */
    public void removeDiscount() {
        discount = 0;
        coupon = null;
        shared = false;
        isFull = false;

        setImageCost(discount);
    }

    public void toggleOnDisk(boolean included) {
        includeDisc = included;
    }

    /**
     * Example: 10 copies at 80 give 800; with courier delivery and a threshold of 1000 the city's
     * courier cost is added, and with isFull and discount 10 the result is then cut by 10%.
     * Courier cost is added only when at least one image is selected.
     */
    public void setPrice() {
        //real price is multiply of imageCost and images count
        price = getPriceWithoutDelivery();

        if (getImagesCount() > 0 && delivery == Constants.TYPE_COURIER && !isDeliveryFree(price)) {
            price += city.courierDeliveryCost;
        }

        if (isFull && discount > 0) {
            price = price - (price * discount / 100);
        }
    }

    /**
     * Counts copies: each selected image contributes its count, so two selected images with 3
     * copies each give 6.
     */
    public int getTotalImagesCount() {
        int total = 0;

        for (Image image : selectedImages) {
            if (image.selected) total += image.count;
        }

        return total;
    }

    public boolean isDeliveryFree() {
        return isDeliveryFree(getPriceWithoutDelivery());
    }

    /**
     * Strictly above: a price equal to the threshold still pays for delivery.
     */
    public boolean isDeliveryFree(float price) {
        return price > settings.freeDeliveryThreshold;
    }

    /**
     * The disc cost is added only when the image sum is non-zero, so products alone never carry
     * it; product costs are always added.
     */
    private float getPriceWithoutDelivery() {
        float sum = getTotalImagesCount() * imageCost;

        if (sum > 0) {
            if (includeDisc) sum += settings.cdCost;
        }

        sum += getAdditionalProductsPrice();

        return sum;
    }

    /**
     * Looks up each product's catalogue cost, multiplies it by the chosen quantity and sums the
     * results into an int.
     */
    private int getAdditionalProductsPrice() {
        int sum = 0;

        for (SelectedAdditionalProduct p : selectedProducts) {
            AdditionalProduct product = AdditionalProduct.getById(p.product);
            sum += product.cost * p.count;
        }

        return sum;
    }

    /**
     * Same extras as the total, but here the disc cost is counted even when no images are
     * selected.
     */
    public int getExtraPrice() {
        int sum = 0;

        if (includeDisc) sum += settings.cdCost;
        sum += getAdditionalProductsPrice();

        return sum;
    }

    /**
     * Uses the number of selected images, not their copy counts as the total does.
     */
    public float getPreliminaryPrice() {
        return getImagesCount() * imageCost;
    }

    /**
     * Creates the order record on first save. The order is saved before its images and products so
     * it has an id to store them under. Costs are truncated to int, e.g. 80.5 becomes 80. Needs
     * size, paper and city set.
     */
    public void save() {
        if (order == null) {
            order = new Order();
            order.createdAt = new Date();
        }

        order.type = TYPE;
        order.size = size.nid;
        order.paper = paper.nid;
        order.coupon = coupon;
        order.discount = discount;
        order.shared = shared;
        order.isFull = isFull;
        order.city = city.nid;
        if (contact != null) order.contact = contact.getId();
        order.payment = payment;
        order.delivery = delivery;
        order.includeDisc = includeDisc;
        order.imageCost = (int) imageCost;
        order.price = (int) price;
        order.imgCount = getTotalImagesCount();
        order.updatedAt = new Date();
        order.cid = Settings.current_country;

        order.save();

        saveSelectedImages();
        saveSelectedProducts();
    }

    /**
     * Records the given nid and the processing time on the saved order. A cash payment marks it
     * paid and clears the contact's address; a paid Instagram order is also marked uploaded.
     */
    public void process(int id) {
        order.nid = id;
        order.processedAt = new Date();
        order.updatedAt = new Date();

        // Make paid if cash selected
        if (payment == Constants.TYPE_CASH) {
            order.paid = true;

            // Clear contact address
            contact.address = null;
            contact.save();
        }

        // If paid - instagram orders count as uploaded
        if (TYPE == Constants.TYPE_INSTAGRAM && order.paid) {
            order.uploaded = true;
        }

        order.save();
    }

    public void process() {
        if (order != null) order.nid = 0;
    }

    public void saveSelectedImages() {
        Image.store(selectedImages, order.getId(), TYPE, Settings.current_country);
    }

    public void saveSelectedProducts() {
        SelectedAdditionalProduct.store(selectedProducts, order.getId(), TYPE, Settings.current_country);
    }

    /**
     * Deletes the order with its images and products from storage but keeps the in-memory
     * selections, TYPE and contact; cancel resets those too.
     */
    public void clear() {
        deleteOrderWithConnections();

        order = null;

        price = 0;
    }

    /**
     * Needs a non-null contact: its address is cleared and saved before the reference is dropped.
     */
    public void cancel() {
        // Clear
        deleteOrderWithConnections();

        TYPE = -1;

        order = null;

        selectedImages = new ArrayList<Image>();
        selectedProducts = new ArrayList<SelectedAdditionalProduct>();
        imageCost = 0;
        price =  0;
        coupon = null;
        discount = 0;
        includeDisc = false;
        isFull = false;
        shared = false;
        delivery = 0;
        payment = 0;

        // Sources objects
        size = null;
        paper = null;

        // Contact
        city = null;
        contact.address = null;
        contact.save();
        contact = null;
    }

    /**
     * Nothing is deleted for an order that was never saved, as it has no id.
     */
    private void deleteOrderWithConnections() {
        if (order == null || order.getId() == null) return;

        Image.deleteByOrder(order.getId(), TYPE);
        SelectedAdditionalProduct.deleteByOrder(order.getId());

        order.delete();
    }

    public boolean exists() {
        return order != null && price > 0 && selectedImages.size() > 0;
    }

    public Order getOrder() {
        return order;
    }

    /**
     * For the gallery TYPE this reads order, so an order must exist then.
     */
    public boolean isGalleryPaid() {
        return TYPE == Constants.TYPE_GALLERY && order.paid;
    }

    public int getImagesCount() {
        int count = 0;

        for (Image image : selectedImages) {
            if (image.selected) count++;
        }

        return count;
    }

    public int getSelectedImagesSize() {
        return getFilesLength(selectedImages);
    }

    /**
     * Sums the byte sizes of selected images, using the crop file's length for cropped ones. As a
     * side effect of the walk, each unselected image is deleted from storage and through
     * Image.deleteImage.
     */
    public static int getFilesLength(ArrayList<Image> imgs) {
        int sum = 0;

        for (Image img : imgs) {
            if (img.selected) {
                if (img.cropped) {
                    File file = new File(img.cropPath);
                    sum += file.length();
                } else {
                    sum += img.fileLength;
                }
            } else {
                img.delete();
                Image.deleteImage(img.mediaId);
            }
        }

        return sum;
    }

    /**
     * True only when the city offers both cash and the epay payment, i.e. there is a choice to
     * make.
     */
    public boolean isPaymentClickable() {
        return city.isCashPaymentAvailable && city.isEpayPaymentAvailable;
    }

    /**
     * Returns null for any type other than Instagram or gallery.
     */
    public String getSourceString() {
        String source = null;

        switch (TYPE) {
            case Constants.TYPE_INSTAGRAM: source = "instagram"; break;
            case Constants.TYPE_GALLERY: source = "gallery"; break;
        }

        return source;
    }

    /**
     * Courier needs address, name, email and phone; pickup needs all of these but the address; any
     * other delivery value reports nothing missing.
     */
    public boolean contactCredentialMissing() {
        boolean missing = false;

        switch (delivery) {
            case Constants.TYPE_COURIER:
                if (StringUtils.isEmpty(contact.address) ||
                        StringUtils.isEmpty(contact.name) ||
                        StringUtils.isEmpty(contact.email) ||
                        StringUtils.isEmpty(contact.phone)) {
                    missing = true;
                }

                break;
            case Constants.TYPE_PICKUP:
                if (StringUtils.isEmpty(contact.name) ||
                        StringUtils.isEmpty(contact.email) ||
                        StringUtils.isEmpty(contact.phone)) {
                    missing = true;
                }

                break;
        }

        return missing;
    }

    /**
     * String flag form of includeDisc: 1 or 0.
     */
    public String includeDisc() {
        return includeDisc ? "1" : "0";
    }

    public static boolean isBookedOrder(int type, int cid) {
        return Order.getBooked(type, cid) != null;
    }

    /**
     * Returns the first entry for that product id, or null.
     */
    public SelectedAdditionalProduct isProductSelected(int productId) {
        SelectedAdditionalProduct sap = null;

        for (SelectedAdditionalProduct p : selectedProducts) {
            if (p.product == productId) {
                sap = p;
                break;
            }
        }

        return sap;
    }

    /**
     * Stops after the first match, so the cached length is never used past the removal; the stored
     * row is deleted only when it already has an id.
     */
    public void removeSelectedProduct(int productId) {
        for (int i = 0, l = selectedProducts.size(); i < l; i++) {
            SelectedAdditionalProduct p = selectedProducts.get(i);
            if (p.product == productId) {
                selectedProducts.remove(i);
                if (p.getId() != null) p.delete();
                break;
            }
        }
    }

    /**
     * Changes only the in-memory count, which reaches storage on the next save.
     */
    public void updateProductCount(int productId, int count) {
        for (SelectedAdditionalProduct p : selectedProducts) {
            if (p.product == productId) {
                p.count = count;
                break;
            }
        }
    }

    /**
     * Checks every image in the list, selected or not, in the order returned by
     * ArrayUtils.sortImagesByFileLength. It stops at the first image that does not fit the chosen
     * size's width and height.
     */
    public boolean hasLowResolutionImage() {
        boolean isLowResolution = false;

        ArrayList<Image> images = ArrayUtils.sortImagesByFileLength(selectedImages);

        for (Image image : images) {
            if (!image.fitsSize(size.width, size.height)) {
                isLowResolution = true;
                break;
            }
        }

        return isLowResolution;
    }

    /**
     * Moves the image to the end of the list; remove matches by equals, so an image not yet
     * present is simply appended.
     */
    public void replaceSelectedImage(Image image) {
        selectedImages.remove(image);
        selectedImages.add(image);
    }

    /**
     * Drops the shared instance so the next getInstance builds a fresh one for the current TYPE.
     */
    public static void setInstance() { instance = null; }
}
